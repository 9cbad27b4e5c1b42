/*
 * Implements ObjectInput in one of two modes. Given a stream, readObject parses each object with
 * PLReader and hands it to PLObjectInputReader. Given a list, values are handed out in order. The
 * primitive reads all go through value, which in stream mode first parses one object and uses it
 * as the value list if it is a List. A non-List leaves the list null, so those reads return
 * defaults. Mismatched types yield zero, false or null rather than an error but still consume a
 * value, and reading past the end throws EOFException.
 */
package alt.dev.pl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PLObjectInput implements ObjectInput {

  private static final Logger Log = Logger.getLogger( PLObjectInput.class.getName() );

  private InputStream _inputStream = null;
  private PLReader    _reader      = null;
  private List        _values      = null;
  /**
   * Position of the next value to hand out; advanced only by index and never reset.
   */
  private int         _index       = 0;
  private Map         _aliases     = null;
  private Map         _userInfo    = null;

  public PLObjectInput( InputStream inputStream ) {
    setInputStream( inputStream );
  }

  public PLObjectInput( List values ) {
    setValues( values );
  }

  // Converts a string to an object, returns null on failure and logs an
  // informational message.

  public static Object valueOf( String string ) {
    try {
      // Encodes as UTF-8 and parses just the first object; any failure, including a null string,
      // is logged and turned into null.
      byte   bytes[]     = string.getBytes( "UTF-8" );
      ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes );

      return new PLObjectInput( inputStream ).readObject();
    }

    catch( Exception e ) {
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
      throw new IllegalArgumentException( "PLObjectInput.setInputStream: value" );
  }

  private PLReader reader() {
    // Created on first use, so list-mode instances, which have no stream, never build a reader.
    if ( _reader == null )
      _reader = new PLReader( inputStream() );

    return _reader;
  }

  public List values() throws IOException {
    // Parsed on the first call, and once a List is stored it is reused; a non-List result leaves
    // it null, so a later call parses the next object from the stream.
    if ( _values == null && inputStream() != null ) {
      try {
        Object value = readObject();

        if ( value instanceof List )
          setValues( (List) value );
      }

      catch ( Exception e ) {
        Log.log( Level.FINER, e.getMessage(), e );
        Log.info( e.getMessage() );
        // Wraps parse errors, including ClassNotFoundException, as IOException, the only checked
        // type this method declares.
        throw new IOException( e.getMessage(), e );
      }
    }

    return _values;
  }

  private void setValues( List values ) {
    _values = values;
  }

  private int index() {
    return _index++;
  }

  public Object value() throws IOException {
    List  values = values();

    // With 3 values, the fourth call sees _index 3 and throws; a null list makes every read return
    // null instead.
    if ( values != null && _index >= values.size() )
      throw new EOFException();
    else if ( values != null )
      return values.get( index() );
    else
      return null;
  }

  /**
   * This map and userInfo are both created on first use and kept for the life of this input.
   */
  Map aliases() {
    if ( _aliases == null )
      _aliases = new HashMap();

    return _aliases;
  }

  public Map userInfo() {
    if ( _userInfo == null )
      _userInfo = new HashMap();

    return _userInfo;
  }

  public boolean readBoolean() throws IOException {
    Object value = value();

    if ( value instanceof Boolean )
      return ( (Boolean) value ).booleanValue();
    else
      return false;
  }

  public byte readByte() throws IOException {
    Object value = value();

    if ( value instanceof byte[] ) {
      byte bytes[] = (byte[]) value;

      // A byte is read only from a one-element byte array; any other value is consumed and gives
      // 0.
      if ( bytes.length == 1 )
        return bytes[ 0 ];
    }

    return 0;
  }

  public char readChar() throws IOException {
    Object value = value();

    if ( value instanceof String ) {
      String string = (String) value;

      if ( string.length() == 1 )
        return string.charAt( 0 );
    }

    return 0;
  }

  public double readDouble() throws IOException {
    Object value = value();

    if ( value instanceof Number )
      return ( (Number) value ).doubleValue();
    else
      return 0;
  }

  public float readFloat() throws IOException {
    Object value = value();

    if ( value instanceof Number )
      return ( (Number) value ).floatValue();
    else
      return 0;
  }

  public void readFully(byte[] b) throws IOException {
    if ( read( b ) != b.length )
      throw new EOFException();
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    if ( read( b, off, len ) != len )
      throw new EOFException();
  }

  public int readInt() throws IOException {
    Object value = value();

    if ( value instanceof Number )
      return ( (Number) value ).intValue();
    else
      return 0;
  }

  public String readLine() throws IOException {
    Object value = value();

    if ( value != null )
      return value.toString();
    else
      return null;
  }

  public long readLong() throws IOException {
    Object value = value();

    if ( value instanceof Number )
      return ( (Number) value ).longValue();
    else
      return 0;
  }

  public short readShort() throws IOException {
    Object value = value();

    if ( value instanceof Number )
      return ( (Number) value ).shortValue();
    else
      return 0;
  }

  public String readUTF() throws IOException {
    Object value = value();

    if ( value != null )
      return value.toString();
    else
      return null;
  }

  public int readUnsignedByte() throws IOException {
    // Masking undoes sign extension, so a stored byte -1 reads as 255.
    return readByte() & 0xFF;
  }

  public int readUnsignedShort() throws IOException {
    return readShort() & 0xFFFF;
  }

  /**
   * Reports nothing skipped and consumes no value.
   */
  public int skipBytes( int n ) throws IOException {
    return 0;
  }

  public int available() throws IOException {
    return 0;
  }

  public void close() throws IOException {
    if ( inputStream() != null )
      inputStream().close();
  }

  public int read() throws IOException {
    // Never returns -1 at the end; running out surfaces as EOFException from value instead.
    return readUnsignedByte();
  }

  public int read( byte[] b ) throws IOException {
    Object value = value();

    if ( value instanceof byte[] ) {
      byte bytes[] = (byte[]) value;

      // Copies only when the stored array matches the buffer length exactly; otherwise returns 0,
      // which readFully turns into EOFException.
      if ( bytes.length == b.length ) {
        System.arraycopy( bytes, 0, b, 0, b.length );
        return b.length;
      }
    }

    return 0;
  }

  public int read(byte[] b, int off, int len ) throws IOException {
    Object value = value();

    if ( value instanceof byte[] ) {
      byte bytes[] = (byte[]) value;

      if ( bytes.length == len ) {
        System.arraycopy( bytes, 0, b, off, len );
        return len;
      }
    }

    return 0;
  }

  // Parses the stream with PLReader when one is set, otherwise returns the
  // next value from the list.

  public Object readObject() throws ClassNotFoundException, IOException {
    // In stream mode each call parses a fresh object from the reader and leaves the value list and
    // index untouched.
    if ( inputStream() != null )
      return PLObjectInputReader.readObject(
               reader().readObject(), this
             );
    else
      return value();
  }

  public long skip(long n) throws IOException {
    return 0;
  }
}

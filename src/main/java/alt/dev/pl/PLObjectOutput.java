/*
 * Turns an object graph into property-list text, either as the root output bound to a stream or as
 * a child that gathers values for its parent. A root's writeObject makes two passes: a counting
 * pass through PLObjectOutputWriter with traversal on, then a write through a PLWriter that calls
 * back into valueForObject. Children send every alias lookup up the parent chain, so the whole
 * graph shares one alias map, one counter and one set of counts. The primitive write methods only
 * append encoded values to values().
 */
package alt.dev.pl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PLObjectOutput implements ObjectOutput, PLWriter.Delegate {
  /**
   * The Class is looked up once by name and cached in plObjectOutputClass, so the logger is named
   * after this class.
   */
  private static final Logger Log =
      Logger.getLogger(
          (PLObjectOutput.plObjectOutputClass == null ? (PLObjectOutput.plObjectOutputClass = classForName("alt.dev.pl.PLObjectOutput")) : PLObjectOutput.plObjectOutputClass).getName());
  private OutputStream _outputStream = null;
  private PLObjectOutput _parent = null;
  /**
   * Created on first use by values(); holds byte arrays, encoded primitive strings and the values
   * a child returns for its parent.
   */
  private List _values = null;
  /**
   * True only during the counting pass of a root writeObject; alias() records counts only while
   * this is set.
   */
  private boolean _isTraversing = false;
  private Map _userInfo = null;
  /**
   * Last alias number handed out; aliasID() increments it before returning, so the first alias is
   * 1.
   */
  private int _aliasID = 0;
  /**
   * Counts how often each alias key is met during the counting pass; aliasID(Object) reads these
   * counts in the second pass.
   */
  private CountedSet _aliasIDs = null;
  /**
   * Maps alias keys to Alias instances; only the root's copy is used, because children delegate to
   * their parent.
   */
  private Map _aliases = null;

  public PLObjectOutput(OutputStream outputStream) {
    this();
    setOutputStream(outputStream);
  }

  /**
   * A child has no output stream, so its writeObject takes the else branch and its close() does
   * nothing.
   */
  PLObjectOutput(PLObjectOutput parent) {
    this();
    setParent(parent);
  }

  PLObjectOutput() {
    super();
  }

  /**
   * Encodes into an in-memory buffer and decodes it as UTF-8; any exception is logged and the
   * result is null.
   */
  public static String toString(Object object) {
    String value = null;
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      ObjectOutput output = new PLObjectOutput(data);
      output.writeObject(object);
      output.close();
      value = new String(data.toByteArray(), "UTF-8");
    } catch (Exception ex) {
      Log.log(Level.FINER, ex.getMessage(), ex);
      Log.info("Couldn't convert '" + object + "'.");
    }

    return value;
  }

  private OutputStream outputStream() {
    return _outputStream;
  }

  private void setOutputStream(OutputStream outputStream) {
    // A null stream is rejected at construction, so outputStream() is null only for children.
    if (outputStream != null) {
      _outputStream = outputStream;
    } else {
      throw new IllegalArgumentException("PLObjectOutput.setOutputStream: value");
    }
  }

  private PLObjectOutput parent() {
    return _parent;
  }

  private void setParent(PLObjectOutput value) {
    if (value != null) {
      _parent = value;
    } else {
      throw new IllegalArgumentException("PLObjectOutput.setOutputStream: value");
    }
  }

  public List values() {
    if (_values == null) {
      setValues(new ArrayList());
    }

    return _values;
  }

  private void setValues(List values) {
    _values = values;
  }

  private boolean isTraversing() {
    return _isTraversing;
  }

  private void setIsTraversing(boolean value) {
    _isTraversing = value;
  }

  public Map userInfo() {
    if (_userInfo == null) {
      _userInfo = new HashMap();
    }

    return _userInfo;
  }

  /* java.io.OutputStream */

  public void write(byte[] bytes) throws IOException {
    // The caller's array itself is stored, so changing it later changes the stored value.
    values().add(bytes);
  }

  public void write(byte[] bytes, int offset, int length) throws IOException {
    // Only bytes[offset, offset+length) are copied, so the stored value does not depend on the
    // caller's array.
    byte[] value = new byte[length];

    System.arraycopy(bytes, offset, value, 0, length);
    values().add(value);
  }

  public void write(int value) throws IOException {
    byte[] bytes = { (byte)value };

    values().add(bytes);
  }

  /* java.io.ObjectOutput */

  public void writeBoolean(boolean value) throws IOException {
    // The value is tagged with the primitive type name; writeBoolean(true) stores "boolean:true",
    // and writeInt(42) below stores "int:42".
    String encodedValue =
      new StringBuffer()
        .append(boolean.class.getName())
        .append(":")
        .append(Boolean.toString(value)).toString();

    values().add(encodedValue);
  }

  public void writeByte(int value) throws IOException {
    byte[] bytes = { (byte)value };

    values().add(bytes);
  }

  public void writeBytes(String value) throws IOException {
    // getBytes() uses the platform default charset, unlike toString, which decodes as UTF-8.
    values().add(value.getBytes());
  }

  public void writeChar(int value) throws IOException {
    String charValue = Character.toString((char)value);

    values().add(charValue);
  }

  public void writeChars(String value) throws IOException {
    values().add(value);
  }

  public void writeDouble(double value) throws IOException {
    String encodedValue =
      new StringBuffer()
        .append(double.class.getName())
        .append(":")
        .append(Double.toString(value)).toString();

    values().add(encodedValue);
  }

  public void writeFloat(float value) throws IOException {
    String encodedValue =
      new StringBuffer()
        .append(float.class.getName())
        .append(":")
        .append(Float.toString(value)).toString();

    values().add(encodedValue);
  }

  public void writeInt(int value) throws IOException {
    String encodedValue =
      new StringBuffer()
        .append(int.class.getName())
        .append(":")
        .append(Integer.toString(value)).toString();

    values().add(encodedValue);
  }

  public void writeLong(long value) throws IOException {
    String encodedValue =
      new StringBuffer()
        .append(long.class.getName())
        .append(":")
        .append(Long.toString(value)).toString();

    values().add(encodedValue);
  }

  public void writeShort(int value) throws IOException {
    // The int is cut to 16 bits first: writeShort(70000) stores "short:4464", since 70000 - 65536
    // = 4464.
    String encodedValue =
      new StringBuffer()
        .append(short.class.getName())
        .append(":")
        .append(Short.toString((short)value)).toString();

    values().add(encodedValue);
  }

  public void writeUTF(String value) throws IOException {
    values().add(value);
  }

  public void close() throws IOException {
    // Children have no stream, so closing one is a no-op.
    if (outputStream() != null) {
      outputStream().close();
    }
  }

  public void flush() throws IOException {
  }

  public void writeObject(Object value) throws IOException {
    // Root path: the first pass only counts how often each object is reached, and the second pass
    // writes through PLWriter, with this object as its delegate.
    if (parent() == null) {
      PLWriter writer = new PLWriter(outputStream());

      writer.setDelegate(this);
      // Both maps are emptied so that counts and aliases from an earlier writeObject call do not
      // carry over.
      aliases().clear();
      aliasIDs().clear();
      setIsTraversing(true);
      PLObjectOutputWriter.writeObject(value, this);
      // The aliases and the counter are reset, but the counts are kept, so the write pass numbers
      // aliases from 1 again while aliasID(Object) still sees the counts from the first pass.
      aliases().clear();
      setAliasID(0);
      setIsTraversing(false);
      writer.writeObject(value);
    } else {
      // Child path: the converted value is appended to this child's values() instead of being
      // written to a stream.
      Object pliableValue = PLObjectOutputWriter.writeObject(value, this);

      values().add(pliableValue);
    }
  }

  /* PLWriter.Delegate */

  public Object valueForObject(PLWriter writer, Object object) {
    // Called by PLWriter for each object it writes, so every conversion goes through
    // PLObjectOutputWriter with this output's shared alias state.
    return PLObjectOutputWriter.writeObject(object, this);
  }

  /* Private Methods */

  private Map aliases() {
    // Only the root owns the map; each child walks up through parent() until it reaches the root.
    if (parent() == null) {
      if (_aliases == null) {
        _aliases = new HashMap();
      }

      return _aliases;
    } else {
      return parent().aliases();
    }
  }

  private int aliasID() {
    if (parent() == null) {
      // Pre-increment: after a reset to 0, the next call returns 1.
      return ++_aliasID;
    } else {
      return parent().aliasID();
    }
  }

  private void setAliasID(int value) {
    if (parent() == null) {
      _aliasID = value;
    } else {
      parent().setAliasID(value);
    }
  }

  private CountedSet aliasIDs() {
    if (parent() == null) {
      if (_aliasIDs == null) {
        _aliasIDs = new CountedSet();
      }

      return _aliasIDs;
    } else {
      return parent().aliasIDs();
    }
  }

  /**
   * Returns null unless the object's key was counted more than once during the counting pass;
   * otherwise it returns the string form of what alias(object) yields, so this call also registers
   * the object.
   */
  public Object aliasID(Object object) {
    Object answer = null;
    Object key = aliasKey(object);

    if (aliasIDs().countForObject(key) > 1) {
      answer = alias(object).toString();
    }

    return answer;
  }

  /**
   * The key combines the class hash and the identity hash, so two equal but distinct objects get
   * different keys; null gives a null key.
   */
  private Object aliasKey(Object object) {
    Object answer = null;

    if (object != null) {
      StringBuffer buffer = new StringBuffer(24);

      buffer.append(object.getClass().hashCode());
      buffer.append('@');
      buffer.append(System.identityHashCode(object));
      answer = buffer.toString();
    }

    return answer;
  }

  /**
   * The first call for an object stores a new Alias and returns the object itself; later calls
   * return the stored Alias. Nulls and Alias instances are returned unchanged.
   */
  Object alias(Object object)
  {
    if (object != null && !(object instanceof Alias)) {
      Object key = aliasKey(object);
      Map aliases = aliases();
      Object alias = aliases.get(key);

      if (isTraversing()) {
        aliasIDs().add(key);
      }

      // If there isn't an aliasID for this object, then assign one
      if (alias != null) {
        object = alias;
      } else {
        aliases.put(key, new Alias(aliasID()));
      }
    }

    return object;
  }

  /* Static Methods */

  /* java.lang.Class */

  static Class plObjectOutputClass;

  /**
   * A missing class becomes a NoClassDefFoundError, an unchecked error that static field
   * initializers can throw.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /* Nested Types */

  static final class Alias {
    /**
     * Numbered by aliasID(), so each Alias in one write pass has its own number.
     */
    private int _id = 0;

    private Alias(int value) {
      _id = value;
    }

    /**
     * The string form is just the number, for example "3".
     */
    public final String toString() {
      return Integer.toString(_id);
    }
  };
}

package alt.dev.pl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PLObjectOutputStream wraps an output stream. Each object written out is
 * Java-serialized and written in property list format, together with its
 * <code>Class</code> instance.
 */
public class PLObjectOutputStream extends ObjectOutputStream {
  private static final Logger Log =
      Logger.getLogger(
          (PLObjectOutputStream.plObjectOutputStreamClass == null ? (PLObjectOutputStream.plObjectOutputStreamClass = classForName("alt.dev.pl.PLObjectOutputStream")) : PLObjectOutputStream.plObjectOutputStreamClass).getName());
  private OutputStream _outputStream = null;

  /**
   * Creates a PLObjectOutputStream which writes instances to the given OutputStream.
   * @param outputStream the OutputStream to wrap.
   */
  public PLObjectOutputStream(OutputStream outputStream) throws IOException {
    // The no-argument superclass constructor makes ObjectOutputStream send writeObject to
    // writeObjectOverride. The super stream is never written to.
    super();
    setOutputStream(outputStream);
  }

  /**
   * Answers a String containing the property list representation of an object.
   * @param object the object being converted to String form.
   * @return a String containing the property list representation, or null.
   */
  public static String toString(Object object) {
    String value = null;
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      PLObjectOutputStream output = new PLObjectOutputStream(data);

      output.writeObject(object);
      output.close();
      value = new String(data.toByteArray(), "UTF-8");
    } catch (Exception ex) {
      Log.log(Level.FINER, ex.getMessage(), ex);
      Log.info("Failed to convert '" + object + "'.");
    }

    return value;
  }

  private OutputStream outputStream() {
    return _outputStream;
  }

  private void setOutputStream(OutputStream value) {
    if (value != null) {
      _outputStream = value;
    } else {
      throw new IllegalArgumentException("PLObjectOutputStream.setOutputStream: null value");
    }
  }

  /* java.io.ObjectOutput */

  public void close() throws IOException {
    // Closes the wrapped stream directly, because the superclass holds no stream.
    outputStream().close();
  }

  public void flush() throws IOException {
    outputStream().flush();
  }

  /**
   * Each object becomes an ordered map with the keys ":", "class" and "value". The "value" entry
   * holds the standard Java serialization bytes, so a non-Serializable object makes
   * ObjectOutputStream throw. For null, "class" maps to null.
   */
  protected void writeObjectOverride(Object object) throws IOException {
    Map representation = new LinkedHashMap();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ObjectOutputStream output = new ObjectOutputStream(stream);
    // A fresh PLObjectOutput for each object means alias IDs never span two writeObject calls.
    PLObjectOutput plOutput = new PLObjectOutput(outputStream());

    output.writeObject(object);
    output.close();
    representation.put(":", "x-java-serialized-object");

    if (object == null) {
      representation.put("class", null);
    } else {
      representation.put("class", object.getClass());
    }

    representation.put("value", stream.toByteArray());
    plOutput.writeObject(representation);
  }

  /* Static Methods */

  /* java.lang.Class */

  static Class plObjectOutputStreamClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

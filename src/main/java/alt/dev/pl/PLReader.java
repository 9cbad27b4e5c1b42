/*
 * Parses property-list text into plain Java values: quoted strings, byte arrays from hex in angle
 * brackets, ArrayLists from parentheses, LinkedHashMaps from braces, and slash-delimited comments.
 * A static table maps each opening marker character to one reader instance, and readObject
 * dispatches on the next marker found. Any character that is not a marker is skipped, so
 * whitespace, commas, '=' and ';' act only as separators. The collection and map readers push back
 * the marker they find and call readObject on the owner, so nested values go through the same
 * dispatch and delegate. The input is wrapped once into a single PushbackReader, which all readers
 * share.
 */
package alt.dev.pl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PLReader reads and instantiates instances from a property-list encoded stream.
 * Property-lists contain Strings, arrays (collections), objects (maps), numbers, and raw
 * data values. Java classes are matched to property-list types in the following manner.
 * <p>
 * <table border="1" cellspacing="0" cellpadding="5">
 *   <tr>
 *     <td align="center">property-list type</td>
 *     <td>&nbsp;</td>
 *     <td align="center">java type</td>
 *   </tr>
 *   <tr height="2">
 *     <td colspan="3" bgcolor="#000000"></td>
 *   </tr>
 *   <tr>
 *     <td>array</td>
 *     <td>-></td>
 *     <td><em>java.util.Collection</em></td>
 *   </tr>
 *
 *   <tr height="1">
 *     <td colspan="3" bgcolor="#9f9f9f"></td>
 *   </tr>
 *
 *   <tr>
 *     <td>data</td>
 *     <td>-></td>
 *     <td><em>byte[]</em></td>
 *   </tr>
 *
 *   <tr height="1">
 *     <td colspan="3" bgcolor="#9f9f9f"></td>
 *   </tr>
 *
 *   <tr>
 *     <td>number</td>
 *     <td>-></td>
 *     <td><em>java.lang.String</em></td>
 *   </tr>
 *
 *   <tr height="1">
 *     <td colspan="3" bgcolor="#9f9f9f"></td>
 *   </tr>
 *
 *   <tr>
 *     <td>object</td>
 *     <td>-></td>
 *     <td><em>java.util.Map</em></td>
 *   </tr>
 *
 *   <tr height="1">
 *     <td colspan="3" bgcolor="#9f9f9f"></td>
 *   </tr>
 *
 *   <tr>
 *     <td>string</td>
 *     <td>-></td>
 *     <td><em>java.lang.String</em></td>
 *   </tr>
 * </table>
 */
public class PLReader {
  /**
   * The logger is named after this class, whose Class object is cached in plReaderClass.
   */
  private static final Logger Log =
      Logger.getLogger(
          (PLReader.plReaderClass == null ? (PLReader.plReaderClass = classForName("alt.dev.pl.PLReader")) : PLReader.plReaderClass).getName());
  /**
   * One entry per nested reader type; each is instantiated once in the static block below.
   */
  private static final Class[] Classes = {
    (PLReader.mapReaderClass == null ? (PLReader.mapReaderClass = classForName("alt.dev.pl.PLReader$MapReader")) : PLReader.mapReaderClass),
    (PLReader.collectionReaderClass == null ? (PLReader.collectionReaderClass = classForName("alt.dev.pl.PLReader$CollectionReader")) : PLReader.collectionReaderClass),
    (PLReader.bytesReaderClass == null ? (PLReader.bytesReaderClass = classForName("alt.dev.pl.PLReader$BytesReader")) : PLReader.bytesReaderClass),
    (PLReader.stringReaderClass == null ? (PLReader.stringReaderClass = classForName("alt.dev.pl.PLReader$StringReader")) : PLReader.stringReaderClass),
    (PLReader.commentReaderClass == null ? (PLReader.commentReaderClass = classForName("alt.dev.pl.PLReader$CommentReader")) : PLReader.commentReaderClass)
  };
  /**
   * Marker character to shared reader instance; the readers keep no per-stream state, so one
   * instance serves every PLReader.
   */
  private static final Map _readers = new HashMap(Classes.length);
  /**
   * Filled in the same order as Classes and then sorted, because MarkerReader tests membership
   * with a binary search.
   */
  private static final int[] _markers = new int[Classes.length];

  static {
    for (int i = 0, iCount = Classes.length; i < iCount; i++) {
      Class clazz = Classes[i];

      try {
        ObjectReader reader = (ObjectReader)clazz.newInstance();
        int marker = reader.marker();
        Integer markerInteger = new Integer(marker);

        // Two readers with the same marker would make dispatch ambiguous, so a duplicate stops
        // class initialization; the catch below rethrows it wrapped in a RuntimeException.
        if (!_readers.containsKey(markerInteger)) {
          _readers.put(markerInteger, reader);
          _markers[i] = marker;
        } else {
          throw new IllegalArgumentException(new StringBuffer().append("PLReader: duplicate marker in ").append(clazz).toString());
        }
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
    }

    // The sorted order is 0x22 '"', 0x28 '(', 0x2F '/', 0x3C '<', 0x7B '{', which
    // Arrays.binarySearch requires.
    Arrays.sort(_markers);
  }

  private String _encoding = null;
  private PushbackReader _reader = null;
  private Delegate _delegate = null;

  /**
   * Creates a PLReader using the given InputStream and encoding.
   * @param inputStream the InputStream from which objects are instantiated.
   * @param encoding the encoding use to convert the input stream into characters.
   */
  protected PLReader(InputStream inputStream, String encoding) {
    super();
    // The encoding must be set first, because setInputStream builds its InputStreamReader from
    // encoding().
    setEncoding(encoding);
    setInputStream(inputStream);
  }

  /**
   * Creates a PLReader using the given InputStream and a "UTF-8" encoding.
   * @param inputStream the InputStream from which objects are instantiated.
   */
  public PLReader(InputStream inputStream) {
    this(inputStream, "UTF-8");
  }

  /* Accessors */

  private static Map readers() {
    return _readers;
  }

  private static int[] markers() {
    return _markers;
  }

  /**
   * Answers the object created from the contents of the given string.
   * @param value the string containing the property-list encoded object.
   * @return the object whose value matches the contents of <i>value</i>, or null if
   * <i>value</i> is null or an error occurs during object creation.
   */
  public static Object valueOf(String value) {
    // Only the first object in the string is read; a null string throws inside the try, so it is
    // logged and null is returned.
    try {
      byte[] bytes = value.getBytes("UTF-8");
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

      return (new PLReader(stream)).readObject();
    } catch (Exception ex) {
      Log.log(Level.FINER, ex.getMessage(), ex);
      Log.info("Couldn't convert '" + value + "'.");

      return null;
    }
  }

  /**
   * Opens the URI through its URL connection and reads one object; a null URI is an error, while
   * read failures are logged and give null.
   */
  public static Object valueOf(URI uri) {
    if (uri != null) {
      try {
        InputStream stream = uri.toURL().openConnection().getInputStream();
        Object object;

        try {
          object = (new PLReader(stream)).readObject();
        } finally {
          // The stream is closed even when parsing throws.
          stream.close();
        }

        return object;
      } catch (Exception ex) {
        Log.log(Level.FINER, ex.getMessage(), ex);
        Log.info("Couldn't read '" + uri + "'.");

        return null;
      }
    } else {
      throw new IllegalArgumentException("PLReader.valueOf: null uri");
    }
  }

  private String encoding() {
    return _encoding;
  }

  private void setEncoding(String encoding) {
    if (encoding != null) {
      _encoding = encoding;
    } else {
      throw new IllegalArgumentException("PLReader.setEncoding: null value");
    }
  }

  private void setInputStream(InputStream inputStream) {
    if (inputStream != null) {
      try {
        // An unsupported encoding is thrown from here and rethrown as a RuntimeException.
        // PushbackReader is the outermost wrapper, so unread() gives back a character that the
        // next read() returns before anything else.
        InputStreamReader inputReader = new InputStreamReader(inputStream, encoding());
        BufferedReader reader = new BufferedReader(inputReader);
        LineNumberReader lineReader = new LineNumberReader(reader);

        _reader = new PushbackReader(lineReader);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    } else {
      throw new IllegalArgumentException("PLReader.setInputStream: null value");
    }
  }

  private PushbackReader reader() {
    return _reader;
  }

  public Delegate delegate() {
    return _delegate;
  }

  /**
   * May be null; when set, it sees every non-comment value, including nested ones.
   */
  public void setDelegate(Delegate delegate) {
    _delegate = delegate;
  }

  /* Public Methods */

  /**
   * Answers the next object in the encoded property-list.
   * @return the next object in the encoded property-list.
   * @exception java.io.IOException if an I/O error occurs.
   */
  public Object readObject() throws IOException {
    // Searches for the next marker with no end marker, so end of stream gives -1 and a null
    // result.
    int marker = MarkerReader.read(reader(), -1);

    if (marker != -1) {
      Integer markerInteger = new Integer(marker);
      ObjectReader reader = (ObjectReader)readers().get(markerInteger);

      if (reader != null) {
        Object object = reader.readObject(this);

        // A comment produces no value, so its null is dropped and reading continues with the next
        // object.
        if (reader.marker() != CommentReader.Marker) {
          if (delegate() != null) {
            // Nested values pass through here before their container does, so the delegate sees
            // inner values first and can replace them.
            object = delegate().valueForObject(this, object);
          }

          return object;
        } else {
          return readObject();
        }
      } else {
        throw new IllegalArgumentException("PLReader.readObject: null reader");
      }
    } else {
      return null;
    }
  }

  /* Static Methods */

  /* java.lang.Class */

  static Class plReaderClass;
  static Class mapReaderClass;
  static Class collectionReaderClass;
  static Class bytesReaderClass;
  static Class stringReaderClass;
  static Class commentReaderClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /* Nested Types */

  public interface Delegate
  {
    public Object valueForObject(PLReader reader, Object object);
  }

  /** Reads ObjectReader marker values. */

  private static final class MarkerReader {
    /**
     * Consumes characters until it finds endMarker or any registered marker; every other character
     * is discarded. With endMarker -1, end of stream also returns -1.
     */
    protected static int read(Reader reader, int endMarker) throws IOException {
      int value = 0;

      while (value != -1) {
        value = reader.read();
        if (value == endMarker || Arrays.binarySearch(markers(), value) >= 0) {
          return value;
        }
      }

      return -1;
    }

    /** Like read(Reader, int), but skips comments. */
    protected static int read(PLReader owner, int endMarker) throws IOException {
      // Comments found between elements are consumed here, so containers see only real markers or
      // their end marker.
      int value;

      while ((value = read(owner.reader(), endMarker)) == CommentReader.Marker) {
        new CommentReader().readObject(owner);
      }

      return value;
    }
  }

  /** A reader for comments. The comment syntax is a modified C style "/* * /" encoding.
      The encoding here is "/" and "/".
  */
  private static final class CommentReader extends ObjectReader {
    /**
     * A comment runs from one '/' to the next, for example "/ note /", so the comment text cannot
     * contain '/'.
     */
    private static final int Marker = 0x2F; // '/'
    private static final int EndMarker = 0x2F; // '/'

    protected CommentReader() {
      super();
    }

    protected int marker() {
      return Marker;
    }

    protected Object readObject(PLReader owner) throws IOException {
      PushbackReader reader = owner.reader();
      int value;
      int lastValue = -1;

      // Discards the comment text up to the closing '/' or the end of the stream.
      while ((value = reader.read()) != -1 && value != EndMarker) {
      }

      if (value == EndMarker) {
        return null;
      } else {
        throw new IllegalArgumentException("PLReader.CommentReader.read: missing end marker '" + EndMarker + "'");
      }
    }
  }

  /** A reader for strings. */

  private static final class StringReader extends ObjectReader {
    private static final int Marker      = 0x22; // '"'
    private static final int EndMarker   = 0x22; // '"'
    private static final int EscapeMarker = 0x5C; // '\'
    /**
     * Escape letters and their replacement characters are paired by index; \a is BEL (0x07) and \v
     * is VT (0x0B). The 'u' entry is never looked up, because escapeValue handles it through
     * unicodeValue.
     */
    private static final int[] EscapeChars  =
      { 'n', 'r', 't', 'f', 'b', 'a', 'v', 'u' };
    private static final int[] EscapeValues =
      { '\n', '\r', '\t', '\f', '\b', 0x07, 0x0B, 'u' };
    private static final Map EscapeMap = new HashMap(EscapeChars.length);

    static {
      for (int i = 0, iCount = EscapeChars.length; i < iCount; i++) {
        Integer escapeChar  = new Integer(EscapeChars[i]);
        Integer escapeValue = new Integer(EscapeValues[i]);

        EscapeMap.put(escapeChar, escapeValue);
      }

      // Sorted only after EscapeMap is built, so the pairs stay matched by index, and sorting lets
      // escapeValue use binarySearch.
      Arrays.sort(EscapeChars);
    }

    protected StringReader() {
      super();
    }

    protected int marker() {
      return Marker;
    }

    /**
     * Reads exactly four hex digits in either case: "00e9" gives 0, 0, 14, then 14*16+9 = 233
     * (0xE9). Any other character, including end of stream, throws.
     */
    private int unicodeValue(PushbackReader reader) throws IOException {
      int value = 0;

      for (int i = 0; i < 4; i++) {
        int c = reader.read();

        switch (c) {
          case 'A': case 'B': case 'C':
          case 'D': case 'E': case 'F':
            // Adding 0x0A to the letter's offset from 'A' gives its hex value, so 'C' gives 12.
            value = ((value << 4) + 0x0A) + c - 'A';
            continue;

          case 'a': case 'b': case 'c':
          case 'd': case 'e': case 'f':
            value = ((value << 4) + 0x0A) + c - 'a';
            continue;

          case '0': case '1': case '2': case '3': case '4':
          case '5': case '6': case '7': case '8': case '9':
            value = (value << 4) + (c - '0');
            continue;
        }

        throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
      }
      return value;
    }

    /**
     * A backslash followed by an unknown character keeps only that character, so \" yields a quote
     * that does not end the string, and \\ yields one backslash. A lone backslash at the end of
     * the stream throws.
     */
    private int escapeValue(int value, PushbackReader reader) throws IOException {
      if (value == EscapeMarker) {
        value = reader.read();
        if (value != -1) {
          if (Arrays.binarySearch(EscapeChars, value) >= 0) {
            if (value == 'u') {
              value = unicodeValue(reader);
            } else {
              Integer valueInteger = new Integer(value);

              value = ((Integer)EscapeMap.get(valueInteger)).intValue();
            }
          }
        } else {
          throw new IllegalArgumentException("PLReader.StringReader.valueForChar: unexpected end of stream");
        }
      }

      return value;
    }

    /**
     * The opening quote has already been consumed by the dispatch, so reading starts at the first
     * content character.
     */
    protected Object readObject(PLReader owner) throws IOException {
      PushbackReader  reader = owner.reader();
      CharArrayWriter writer = new CharArrayWriter();
      int value;
      int lastValue = -1;

      while ((value = reader.read()) != -1 && value != EndMarker) {
        value = escapeValue(value, reader);
        writer.write(value);
      }

      if (value == EndMarker) {
        // An empty string "" is read as null, not as an empty String.
        return (writer.size() > 0 ? writer.toString() : null);
      } else {
        throw new IllegalArgumentException("PLReader.StringReader.read: missing end marker '" + EndMarker + "'");
      }
    }
  }

  /** A reader for binary data. */
  private static final class BytesReader extends ObjectReader {
    /**
     * Hex bytes between '<' and '>'; only 0x20 spaces are removed before decoding, so "<0a ff>" is
     * decoded from "0AFF".
     */
    private static final int Marker    = 0x3C; // '<'
    private static final int EndMarker = 0x3E; // '>'
    private static final int Space     = 0x20; // ' '

    protected BytesReader() {
      super();
    }

    protected int marker() {
      return Marker;
    }

    protected Object readObject(PLReader owner) throws IOException {
      PushbackReader  reader = owner.reader();
      CharArrayWriter writer = new CharArrayWriter();
      int value;
      int lastValue = -1;

      while ((value = reader.read()) != -1 && value != EndMarker) {
        if (value != Space) {
          writer.write(value);
        }
      }

      if (value == EndMarker) {
        if (writer.size() > 0) {
          try {
            // Upper-casing lets lower-case hex decode; if decoding fails, the failure is only
            // logged, and the method falls through to an empty array.
            return HexCoder.decode(writer.toString().toUpperCase());
          } catch (Exception ex) {
            Log.info("Failed to convert '" + writer.toString() + "'.");
          }
        }

        // Both "<>" and undecodable content give an empty array, never null.
        return new byte[0];
      } else {
        throw new IllegalArgumentException("PLReader.BytesReader.read: missing end marker '" + EndMarker + "'");
      }
    }
  }

  /** An ObjectReader for collections. */

  private static final class CollectionReader extends ObjectReader {
    private static final int Marker    = 0x28; // '('
    private static final int EndMarker = 0x29; // ')'

    protected CollectionReader() {
      super();
    }

    protected int marker() {
      return Marker;
    }

    protected Object readObject(PLReader owner) throws IOException {
      PushbackReader reader = owner.reader();
      Collection  collection = new ArrayList();
      int value;
      int lastValue = -1;

      // Each pass finds the next element's marker while skipping separators and comments; ')' ends
      // the list, and end of stream is an error.
      while ((value = MarkerReader.read(owner, EndMarker)) != -1 && value != EndMarker) {
        // The marker is pushed back so that owner.readObject reads it again and picks the right
        // reader; the PushbackReader holds only one character, and only one is ever pushed back at
        // a time.
        reader.unread(value);
        collection.add(owner.readObject());
      }

      if (value == EndMarker) {
        return collection;
      } else {
        throw new IllegalArgumentException("PLReader.CollectionReader.read: missing end marker '" + EndMarker + "'");
      }
    }
  }

  /** An ObjectReader which creates Map objects. */

  private static final class MapReader extends ObjectReader {
    private static final int Marker    = 0x7B; // '{'
    private static final int EndMarker = 0x7D; // '}'

    protected MapReader() {
      super();
    }

    protected int marker() {
      return Marker;
    }

    protected Object readObject(PLReader owner) throws IOException {
      PushbackReader reader  = owner.reader();
      // LinkedHashMap keeps keys in the order they were first read; a repeated key takes the later
      // value but keeps its first position.
      Map dictionary = new LinkedHashMap();
      int value;
      int lastValue = -1;

      while ((value = MarkerReader.read(owner, EndMarker)) != -1 && value != EndMarker) {
        reader.unread(value);
        // Keys and values alternate, so { "a" "1" "b" "2" } gives a=1, b=2, and separators such as
        // '=' and ';' are skipped. The key is read before the value because Java evaluates
        // arguments from left to right.
        dictionary.put(owner.readObject(), owner.readObject());
      }

      if (value == EndMarker) {
        return dictionary;
      } else {
        throw new IllegalArgumentException("PLReader.MapReader.read: missing end marker '" + EndMarker + "'");
      }
    }
  }

  /** The base abstract class for all object readers. */

  private abstract static class ObjectReader {
    protected ObjectReader() {
      super();
    }

    /**
     * Must be unique among the registered readers, and it is the character that makes readObject
     * dispatch to this reader.
     */
    protected abstract int marker();

    /**
     * Called after the marker has been consumed, and reads through the end marker; comment readers
     * return null.
     */
    protected abstract Object readObject(PLReader owner) throws IOException;
  }
}

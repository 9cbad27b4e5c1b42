/*
 * Turns a loosely typed parsed tree of strings, maps and lists into Java objects, by dispatching
 * each node to a reader chosen by its class. Strings of the form "name:rest" go to a reader looked
 * up by the prefix, maps go to a reader named by their ":" entry, and lists have each element
 * converted in turn. Readers call the static readObject again for nested nodes, so conversion
 * recurses down the tree. Aliases ("&:id") are stored in the aliases map of the PLObjectInput
 * passed along, and pointers ("*:id") are read back from it, which lets shared and cyclic
 * references resolve. Readers for whole objects create the instance and fill its fields by
 * reflection, or call readExternal for Externalizable types.
 */
package alt.dev.pl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PLObjectInputReader {
 /**
  * Lazily cached Class objects, each filled on first use through classForName by the "x == null ?
  * (x = ...) : x" pattern used throughout the file.
  */
 static Class plObjectInputReaderClass;
 static Class stringReaderClass;
 static Class mapReaderClass;
 static Class collectionReaderClass;
 static Class aliasReaderClass;
 static Class aliasPointerReaderClass;
 static Class booleanReaderClass;
 static Class classReaderClass;
 static Class doubleReaderClass;
 static Class floatReaderClass;
 static Class integerReaderClass;
 static Class longReaderClass;
 static Class shortReaderClass;
 static Class bigDecimalReaderClass;
 static Class bigIntegerReaderClass;
 static Class inetAddressReaderClass;
 static Class uriReaderClass;
 static Class charsetReaderClass;
 static Class currencyReaderClass;
 static Class dateReaderClass;
 static Class localeReaderClass;
 static Class timeZoneReaderClass;
 static Class methodReaderClass;
 static Class fieldReaderClass;
 static Class proxyReaderClass;
 static Class objectReaderClass;
 static Class charArrayClass;
 static Class mapClass;
 static Class collectionClass;
 static Class stringClass;
 static Class stringBufferClass;

 /**
  * Declared ahead of the reader table, so the logger is already set when the static block below
  * creates the readers.
  */
 private static final Logger Log = Logger.getLogger((plObjectInputReaderClass == null ? (plObjectInputReaderClass = classForName("alt.dev.pl.PLObjectInputReader")) : plObjectInputReaderClass).getName());

 /**
  * Order matters: stringReader() reads index 0 and mapReader() reads index 1, so StringReader must
  * stay first and MapReader second.
  */
 private static final Class[] Classes = {stringReaderClass == null ? (stringReaderClass = classForName("alt.dev.pl.PLObjectInputReader$StringReader")) : stringReaderClass,
  mapReaderClass == null ? (mapReaderClass = classForName("alt.dev.pl.PLObjectInputReader$MapReader")) : mapReaderClass,
  collectionReaderClass == null ? (collectionReaderClass = classForName("alt.dev.pl.PLObjectInputReader$CollectionReader")) : collectionReaderClass
 };

 /**
  * Names given to registerReader must start with this prefix; several built-in names such as
  * "x-class" and "x-object" carry it as well.
  */
 private static final String CustomPrefix = "x-";
 /**
  * Holds the top-level readers at the same indexes as Classes, for the linear fallback scan in
  * readerForObject.
  */
 private static final PLObjectInputReader[] _readers = new PLObjectInputReader[Classes.length];
 /**
  * Keyed by each reader's type() with identity comparison, so a lookup only hits when an object's
  * runtime class is that exact Class object.
  */
 private static final Map _readersMap = new IdentityHashMap(Classes.length);

 static {
  // Creates one instance of each top-level reader when the class is initialized; a duplicate or
  // null type aborts initialization with an exception.
  for (int i = 0, l = Classes.length; i < l; i++) {
   Class c = Classes[i];
   try {
    PLObjectInputReader reader = (PLObjectInputReader) c.newInstance();
    Class type = reader.type();
    if (type != null) {
     // Two readers claiming the same type would make the identity lookup ambiguous, so a duplicate
     // is rejected instead of silently replacing the first one.
     if (_readersMap.containsKey(type) == false) {
      _readers[i] = reader;
      _readersMap.put(type, reader);
     } else {
      throw new IllegalArgumentException(new StringBuffer().
       append("PLObjectInputReader: duplicate type in ").
       append(c).toString());
     }
    } else {
     throw new IllegalArgumentException(new StringBuffer().
      append("PLObjectInputReader: null type in ").
      append(c).toString());
    }
   } catch (IllegalArgumentException _err) {
    // Rethrows argument errors unchanged so the duplicate or null-type message stays visible; any
    // other failure, such as a failing constructor, is wrapped in a RuntimeException.
    throw _err;
   } catch (Throwable _err) {
    throw new RuntimeException(_err.getMessage(), _err);
   }
  }
 }

 /**
  * Subclasses are instantiated reflectively through newInstance, which needs a no-argument
  * constructor.
  */
 protected PLObjectInputReader() {
 }

    /**
     * Adds a user reader to the custom tables of both the string reader and the map reader, so its
     * name works both as a "name:value" string prefix and as the ":" entry of a map. Custom tables
     * are searched before the built-in ones, so a custom reader that reuses a built-in name such
     * as "x-date" takes over that name. A null reader, a null type, a null name or a name without
     * the "x-" prefix throws IllegalArgumentException.
     */
    public static void registerReader(PLObjectInputReader reader) {
        if (reader != null) {
            if (reader.type() != null) {
                if (reader.name() != null) {
                    if (reader.name().startsWith(CustomPrefix) == true) {
                        stringReader().registerCustomReader(reader);
                        mapReader().registerCustomReader(reader);
                    } else {
                        throw new IllegalArgumentException(new StringBuffer().
                            append("PLObjectInputReader.registerReader: missing custom prefix name in ").
                            append(reader).toString());
                    }
                } else {
                    throw new IllegalArgumentException(new StringBuffer().
                        append("PLObjectInputReader.registerReader: null name in ").
                        append(reader).toString());
                }
            } else {
                throw new IllegalArgumentException(new StringBuffer().
                    append("PLObjectInputReader.registerReader: null type in ").
                    append(reader).toString());
            }
        } else {
            throw new IllegalArgumentException("PLObjectInputReader.registerReader: null reader");
        }
    }

    private static PLObjectInputReader[] readers() {
        return _readers;
    }

    private static Map readersMap() {
        return _readersMap;
    }

    /**
     * Index 0 is StringReader only because of the order in Classes.
     */
    private static StringReader stringReader() {
        return (StringReader) readers()[0];
    }

    /**
     * Index 1 is MapReader only because of the order in Classes.
     */
    private static MapReader mapReader() {
        return (MapReader) readers()[1];
    }

    /**
     * Returns the reader for the node's class, or null when none applies, including for a null
     * node. The exact-class lookup only matches String, because Map and Collection are interfaces
     * and no object's runtime class equals them. A HashMap, for example, misses the lookup and is
     * matched by the isAssignableFrom scan, which tests String, Map and Collection in that order.
     * The aPLObjectInput argument is not used in the lookup.
     */
    public static PLObjectInputReader readerForObject(Object object, PLObjectInput aPLObjectInput) {
        if (object != null) {
            PLObjectInputReader _reader = (PLObjectInputReader) readersMap().get(object.getClass());
            if (_reader == null) {
                PLObjectInputReader[] _readers = readers();
                for (int i = 0, l = _readers.length; i < l; i++) {
                    PLObjectInputReader reader = _readers[i];
                    if (reader.canHandleObject(object) == true) {
                        return reader;
                    }
                }
                // Reached when no reader matched in the scan; _reader is still null here, so the
                // caller gets null.
                return _reader;
            } else {
                return _reader;
            }
        } else {
            return null;
        }
    }

    /**
     * Entry point for converting any node. Nodes without a reader, such as Number or Boolean
     * values already produced by the parser, are returned as they are.
     */
    public static Object readObject(Object object, PLObjectInput aPLObjectInput) {
        PLObjectInputReader _reader = readerForObject(object, aPLObjectInput);
        if (_reader != null) {
            return _reader.read(object, aPLObjectInput);
        } else {
            return object;
        }
    }

    /**
     * Class handled by a top-level reader; the static block rejects readers for which this is
     * null.
     */
    protected abstract Class type();
    /**
     * Prefix or ":" name that selects a reader inside StringReader or MapReader; top-level readers
     * return null because they are found by type instead.
     */
    protected abstract String name();

    /**
     * Default match used by the fallback scan: true when the object's class is type() or a subtype
     * of it, false for null.
     */
    protected boolean canHandleObject(Object object) {
        if (object != null && type().isAssignableFrom(object.getClass()) == true) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract Object read(Object object, PLObjectInput aPLObjectInput);

    /**
     * Turns a missing class into NoClassDefFoundError, an Error rather than a checked exception,
     * so it can be called from static field initializers.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException _err) {
            throw new NoClassDefFoundError(_err.getMessage());
        }
    }

    /**
     * Handles "&:id" strings by wrapping the id in an Alias marker; the readers for maps, lists
     * and objects check for that marker and register the object they are building under the id.
     */
    private final static class AliasReader extends PLObjectInputReader {
        private static final String Name = "&";

        protected AliasReader() {
            super();
        }

        /**
         * A null type keeps this reader out of the top-level registry; it is reachable only
         * through StringReader's name table.
         */
        protected Class type() {
            return null;
        }

        protected String name() {
            return Name;
        }

        protected Object read(Object object, PLObjectInput aPLObjectInput) {
            Alias _alias = new Alias(object);
            return _alias;
        }
    }

    /**
     * Handles "*:id" strings by returning the object already registered under that id, for example
     * "*:a1" yields whatever an earlier "&:a1" registered.
     */
    private final static class AliasPointerReader extends PLObjectInputReader {
        private static final String Name = "*";

        protected AliasPointerReader() {
            super();
        }

        protected Class type() {
            return null;
        }

        protected String name() {
            return Name;
        }

        protected Object read(Object object, PLObjectInput aPLObjectInput) {
            Object _alias = null;
            // The id must have been registered before this point in the walk, which is why the
            // other readers register aliases before converting their children.
            if (aPLObjectInput.aliases().containsKey(object) == true) {
                _alias = aPLObjectInput.aliases().get(object);
            } else {
                Log.info(new StringBuffer().
                    append("Couldn't alias '").
                    append(object).
                    append("'.").
                    toString());
            }
            // Yields null after logging when the id is unknown, so a dangling reference becomes a
            // null value instead of an error.
            return _alias;
        }
    }

    /**
     * Marks an alias id; callers only use toString(), which yields the id and is used as the key
     * in the aliases map.
     */
    private static final class Alias {
        private Object _id = null;

        private Alias(Object object) {
            super();
            _id = object;
        }

        /**
         * Throws NullPointerException if built around a null id; AliasReader always passes the
         * text after "&:", which is never null.
         */
        public String toString() {
            return _id.toString();
        }
    }

 /**
  * Top-level reader for strings. It splits "name:rest" at the first colon, looks the name up in
  * the custom table and then in the built-in table, and passes the rest to that reader. Strings
  * without a known name are returned unchanged, and the empty string becomes null.
  */
 private final static class StringReader extends PLObjectInputReader {

  /**
   * Shadows the outer stringClass inside this class, so the Type initializer below fills this copy
   * instead of the outer one.
   */
  static Class stringClass;

  private static final Class Type = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
  /**
   * Readers selected by string prefix; each is created once in init() and keyed by its name().
   */
  private static final Class[] Classes = {aliasReaderClass == null ? (aliasReaderClass = classForName("alt.dev.pl.PLObjectInputReader$AliasReader")) : aliasReaderClass,
   aliasPointerReaderClass == null ? (aliasPointerReaderClass = classForName("alt.dev.pl.PLObjectInputReader$AliasPointerReader")) : aliasPointerReaderClass,
   booleanReaderClass == null ? (booleanReaderClass = classForName("alt.dev.pl.PLObjectInputReader$BooleanReader")) : booleanReaderClass,
   classReaderClass == null ? (classReaderClass = classForName("alt.dev.pl.PLObjectInputReader$ClassReader")) : classReaderClass,
   doubleReaderClass == null ? (doubleReaderClass = classForName("alt.dev.pl.PLObjectInputReader$DoubleReader")) : doubleReaderClass,
   floatReaderClass == null ? (floatReaderClass = classForName("alt.dev.pl.PLObjectInputReader$FloatReader")) : floatReaderClass,
   integerReaderClass == null ? (integerReaderClass = classForName("alt.dev.pl.PLObjectInputReader$IntegerReader")) : integerReaderClass,
   longReaderClass == null ? (longReaderClass = classForName("alt.dev.pl.PLObjectInputReader$LongReader")) : longReaderClass,
   shortReaderClass == null ? (shortReaderClass = classForName("alt.dev.pl.PLObjectInputReader$ShortReader")) : shortReaderClass,
   bigDecimalReaderClass == null ? (bigDecimalReaderClass = classForName("alt.dev.pl.PLObjectInputReader$BigDecimalReader")) : bigDecimalReaderClass,
   bigIntegerReaderClass == null ? (bigIntegerReaderClass = classForName("alt.dev.pl.PLObjectInputReader$BigIntegerReader")) : bigIntegerReaderClass,
   inetAddressReaderClass == null ? (inetAddressReaderClass = classForName("alt.dev.pl.PLObjectInputReader$InetAddressReader")) : inetAddressReaderClass,
   uriReaderClass == null ? (uriReaderClass = classForName("alt.dev.pl.PLObjectInputReader$URIReader")) : uriReaderClass,
   charsetReaderClass == null ? (charsetReaderClass = classForName("alt.dev.pl.PLObjectInputReader$CharsetReader")) : charsetReaderClass,
   currencyReaderClass == null ? (currencyReaderClass = classForName("alt.dev.pl.PLObjectInputReader$CurrencyReader")) : currencyReaderClass,
   dateReaderClass == null ? (dateReaderClass = classForName("alt.dev.pl.PLObjectInputReader$DateReader")) : dateReaderClass,
   localeReaderClass == null ? (localeReaderClass = classForName("alt.dev.pl.PLObjectInputReader$LocaleReader")) : localeReaderClass,
   timeZoneReaderClass == null ? (timeZoneReaderClass = classForName("alt.dev.pl.PLObjectInputReader$TimeZoneReader")) : timeZoneReaderClass
  };

  /**
   * Built-in readers keyed by name, such as "int" or "x-class".
   */
  private final Map _readers = new HashMap(Classes.length);
  /**
   * Readers added through registerReader, searched before the built-in readers.
   */
  private final Map _customReaders = new HashMap();

  protected StringReader() {
   super();
   // Creates the named readers as soon as this reader is constructed, which happens in the outer
   // static block.
   init();
  }

  private void init() {
   Class[] classes = Classes;
   for (int i = 0, l = classes.length; i < l; i++) {
    Class c = classes[i];
    try {
     PLObjectInputReader reader = (PLObjectInputReader) c.newInstance();
     String name = reader.name();
     if (name != null) {
      // A duplicate name would make the prefix lookup ambiguous, so construction fails instead.
      if (_readers.containsKey(name) == false) {
       _readers.put(name, reader);
      } else {
       throw new IllegalArgumentException(new StringBuffer().
        append("PLObjectInputReader.StringReader: duplicate name in ").
        append(c).toString());
      }
     } else {
      throw new IllegalArgumentException(new StringBuffer().
       append("PLObjectInputReader.StringReader: null name in ").
       append(c).toString());
     }
    } catch (Exception _e) {
     // Any failure here, including the duplicate-name error, is wrapped and ends up failing the
     // outer class initialization.
     throw new RuntimeException(_e.getMessage(), _e);
    }
   }
  }

  private Map customReaders() {
   return _customReaders;
  }

  /**
   * A reader with a null name is ignored here without an error; registerReader has already
   * rejected null names before calling this.
   */
  private void registerCustomReader(PLObjectInputReader reader) {
   if (reader != null) {
    String name = reader.name();
    if (name != null) {
     Map customReaders = customReaders();
     if (customReaders.containsKey(name) == false) {
      customReaders.put(name, reader);
     } else {
      throw new IllegalArgumentException(new StringBuffer().
       append("PLObjectInputReader.StringReader.registerCustomReader: duplicate name in ").
       append(reader).toString());
     }
    }
   } else {
    throw new IllegalArgumentException("PLObjectInputReader.StringReader.registerCustomReader: null reader");
   }
  }

  private Map readers() {
   return _readers;
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return null;
  }

  /**
   * Returns the text before the first colon, or null when there is no colon or it is the first
   * character. For example, "int:42" gives "int", "x-class:[]int" gives "x-class", and ":x" or
   * "abc" give null. Strings of length 1 are rejected up front because they cannot hold both a
   * name and a colon.
   */
  private String nameWithValue(String value) {
   if (value.length() > 1) {
    int i = value.indexOf(':');
    if (i > 0) {
     String _name = value.substring(0, i);
     return _name;
    } else {
     return null;
    }
   } else {
    return null;
   }
  }

  /**
   * Worked example: "int:42" finds IntegerReader under "int", which is passed "42" and returns
   * Integer 42. "&:n1" becomes an Alias for "n1", while "see:here" has no reader named "see" and
   * is returned unchanged.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   // Empty strings become null rather than an empty String.
   if (value.length() > 0) {
    String name = nameWithValue(value);
    if (name != null) {
     Map customReaders = customReaders();
     // Custom readers are consulted first, so a registered name can override a built-in name.
     PLObjectInputReader reader = (PLObjectInputReader) customReaders.get(name);
     if (reader == null) {
      Map readers = readers();
      reader = (PLObjectInputReader) readers.get(name);
     }
     if (reader != null) {
      // Drops the name and the colon; for "date:2020-01-02" the date reader receives "2020-01-02".
      Object value1 = value.substring(name.length() + 1, value.length());
      return reader.read(value1, aPLObjectInput);
     } else {
      // An unknown prefix means ordinary text that merely contains a colon, so the original string
      // is kept whole.
      return value;
     }
    } else {
     return value;
    }
   } else {
    return null;
   }
  }
 }

 /**
  * Handles "boolean:..." strings.
  */
 private static final class BooleanReader extends PLObjectInputReader {

  static Class booleanClass;

  private static final Class Type = booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
  /**
   * The primitive's name, "boolean", is the prefix used in strings; the numeric readers below use
   * the same scheme.
   */
  private static final String Name = boolean.class.getName();

  protected BooleanReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   // Boolean.valueOf never fails: only "true", in any letter case, gives TRUE, and any other text,
   // including a typo, gives FALSE.
   return Boolean.valueOf(value);
  }
 }

 /**
  * Handles "x-class:..." strings, turning a class name into a Class. Array types are written with
  * leading bracket pairs, for example "[][]int" or "[]java.lang.String".
  */
 private final static class ClassReader extends PLObjectInputReader {

  static Class classClass;

  private static final Class Type = classClass == null ? (classClass = classForName("java.lang.Class")) : classClass;
  private static final String Name = "x-" + "class";
  /**
   * Primitive types plus void, which Class.forName cannot resolve by their plain names such as
   * "int".
   */
  private static final Class[] Types = {byte.class, boolean.class, char.class, double.class, float.class, int.class, long.class, short.class, void.class};
  /**
   * Maps a primitive's name to its Class, for example "int" to int.class.
   */
  private static final Map TypesMap = new HashMap(Types.length);
  /**
   * Maps a primitive Class to its one-letter type code in the JVM descriptor form that
   * ObjectStreamField reports, for example int.class to "I".
   */
  private static final Map CodesMap = new HashMap(Types.length);

  static {
   for (int i = 0, l = Types.length; i < l; i++) {
    Class c = Types[i];
    ObjectStreamField field = new ObjectStreamField(c.getName(), c);
    // Takes the type code from ObjectStreamField rather than from a hand-written table.
    String code = new String(new char[] {field.getTypeCode()});
    TypesMap.put(c.getName(), c);
    CodesMap.put(c, code);
   }
  }

  protected ClassReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  /**
   * Returns the element class: everything up to the last ']' is dropped, so "[][]int" looks up
   * "int" and "[]java.util.Date" loads java.util.Date.
   */
  private Class classWithValue(String value) throws Exception {
   String name = value;
   int i = name.lastIndexOf(']');
   if (i >= 0) {
    name = name.substring(i + 1, name.length());
   }
   Class c = (Class) TypesMap.get(name);
   if (c == null) {
    // Loads through the context class loader without running static initializers, since only the
    // Class object is needed.
    return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
   } else {
    return c;
   }
  }

  /**
   * For array names the element class is turned into a JVM array descriptor and loaded again.
   * Example: "[][]int" → element int.class, code "I"; replacing each "[]" gives "[[int", cutting
   * after the last '[' gives "[[", and the result is "[[I", i.e. int[][]. For "[]java.lang.String"
   * the same steps give "[Ljava.lang.String;". A name that cannot be resolved is logged and yields
   * null.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    Class c = classWithValue(value);
    // Requires the ']' at an index above 0, so the bracket pairs must come before the element
    // name.
    if (value.lastIndexOf(']') > 0) {
     String code = (String) CodesMap.get(c);
     if (code == null) {
      // Any non-primitive element uses the reference-type code "L", followed by the class name and
      // ';' below.
      code = "L";
     };
     String v = value.replaceAll("\\[\\]", "[");
     v = v.substring(0, v.lastIndexOf('[') + 1);
     String cname = new StringBuffer().append(v).append(code).toString();
     if (c.isPrimitive() == false) {
      cname = new StringBuffer().append(cname).append(c.getName()).append(";").toString();
     }
     c = Class.forName(cname, false, Thread.currentThread().getContextClassLoader());
    };
    return c;
   } catch (Throwable _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "double:..." strings; the text is parsed with Double.valueOf.
  */
 private final static class DoubleReader extends PLObjectInputReader {

  static Class doubleClass;

  private static final Class Type = doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass;
  private static final String Name = double.class.getName();

  protected DoubleReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  /**
   * Text that Double.valueOf rejects, for example "double:abc", is logged and becomes null.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return Double.valueOf(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "float:..." strings with Float.valueOf, yielding null after logging on bad input.
  */
 private final static class FloatReader extends PLObjectInputReader {

  static Class floatClass;

  private static final Class Type = floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass;
  private static final String Name = float.class.getName();

  protected FloatReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return Float.valueOf(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "int:..." strings with Integer.valueOf, so "int:42" gives 42.
  */
 private final static class IntegerReader extends PLObjectInputReader {

  static Class integerClass;

  private static final Class Type = integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass;
  private static final String Name = int.class.getName();

  protected IntegerReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  /**
   * Values outside the int range, such as "int:3000000000", fail to parse and become null after
   * logging.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return Integer.valueOf(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "long:..." strings with Long.valueOf, giving null after logging on bad or out-of-range
  * input.
  */
 private final static class LongReader extends PLObjectInputReader {

  static Class longClass;

  private static final Class Type = longClass == null ? (longClass = classForName("java.lang.Long")) : longClass;
  private static final String Name = long.class.getName();

  protected LongReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return Long.valueOf(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "short:..." strings with Short.valueOf, so "short:40000" is out of range and gives
  * null.
  */
 private final static class ShortReader extends PLObjectInputReader {

  static Class shortClass;

  private static final Class Type = shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass;
  private static final String Name = short.class.getName();

  protected ShortReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return Short.valueOf(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "x-bigdecimal:..." strings through the BigDecimal string constructor, which keeps the
  * written scale, so "1.50" and "1.5" give unequal values.
  */
 private final static class BigDecimalReader extends PLObjectInputReader {

  static Class bigDecimalClass;

  private static final Class Type = bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass;
  private static final String Name = "x-" + "bigdecimal";

  protected BigDecimalReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return new BigDecimal(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "x-biginteger:..." strings through the BigInteger decimal string constructor.
  */
 private final static class BigIntegerReader extends PLObjectInputReader {

  static Class bigIntegerClass;

  private static final Class Type = bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass;
  private static final String Name = "x-" + "biginteger";

  protected BigIntegerReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return new BigInteger(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "address:..." strings.
  */
 private final static class InetAddressReader extends PLObjectInputReader {

  static Class inetAddressClass;

  private static final Class Type = inetAddressClass == null ? (inetAddressClass = classForName("java.net.InetAddress")) : inetAddressClass;
  private static final String Name = "address";

  protected InetAddressReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    // A literal IP address is parsed directly, while a host name makes InetAddress.getByName look
    // it up, which can block; an unknown host is logged and gives null.
    return InetAddress.getByName(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "uri:..." strings; text that the URI constructor rejects becomes null after logging.
  */
 private final static class URIReader extends PLObjectInputReader {

  static Class uriClass;

  private static final Class Type = uriClass == null ? (uriClass = classForName("java.net.URI")) : uriClass;
  private static final String Name = "uri";

  protected URIReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    String value = (String) object;
    return new URI(value);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "charset:..." strings.
  */
 private final static class CharsetReader extends PLObjectInputReader {

  static Class charsetClass;

  private static final Class Type = charsetClass == null ? (charsetClass = classForName("java.nio.charset.Charset")) : charsetClass;
  private static final String Name = "charset";

  protected CharsetReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   // Checks support first so that an unsupported name gives null instead of the exception
   // Charset.forName would throw.
   if (Charset.isSupported(value) == true) {
    return Charset.forName(value);
   } else {
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "currency:..." strings as currency codes, for example "currency:EUR"; an unknown code
  * is logged and gives null.
  */
 private final static class CurrencyReader extends PLObjectInputReader {

  static Class currencyClass;

  private static final Class Type = currencyClass == null ? (currencyClass = classForName("java.util.Currency")) : currencyClass;
  private static final String Name = "currency";

  protected CurrencyReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    return Currency.getInstance((String)object);
   } catch (Exception _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Handles "date:..." strings by trying the patterns below in order and returning the first
  * successful parse.
  */
 private final static class DateReader extends PLObjectInputReader {

  static Class dateClass;

  private static final Class Type = dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass;
  private static final String Name = "date";
  /**
   * Ordered from most to least detailed. DateFormat.parse accepts a match on the beginning of the
   * text, so if "yyyy" came first, "2020-05-01" would come back as only the start of 2020. With
   * this order, that value fails the three zoned patterns and matches "yyyy-MM-dd". Patterns
   * without a zone use the default time zone.
   */
  private static final String[] Patterns = {"yyyy-MM-dd HH:mm:ss.S Z", "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm Z", "yyyy-MM-dd", "yyyy-MM", "yyyy"};
  /**
   * Shared prototypes built once; they are never parsed with directly.
   */
  private static final DateFormat[] Formats = new DateFormat[Patterns.length];

  static {
   for (int i = 0, l = Formats.length; i < l; i++) {
    String pattern = Patterns[i];
    Formats[i] = new SimpleDateFormat(pattern);
   }
  }

  protected DateReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   for (int i = 0, l = Formats.length; i < l; i++) {
    // SimpleDateFormat keeps mutable parse state, so each attempt parses with a fresh clone
    // instead of the shared static instance.
    DateFormat format = (DateFormat) Formats[i].clone();
    try {
     Date _date = format.parse(value);
     return _date;
    } catch (Exception _e) {
    }
   }
   Log.info(new StringBuffer().
    append("Couldn't convert '").
    append(object).
    append("'.").
    toString());
   return null;
  }
 }

 /**
  * Handles "locale:..." strings by matching them against the locales the runtime reports as
  * available.
  */
 private final static class LocaleReader extends PLObjectInputReader {

  static Class localeClass;

  private static final Class Type = localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass;
  private static final String Name = "locale";

  protected LocaleReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   Locale[] locales = Locale.getAvailableLocales();
   for (int i = 0, l = locales.length; i < l; i++) {
    Locale locale = locales[i];
    // Hyphens become underscores and letter case is ignored, so "en-us" matches the locale whose
    // toString is "en_US"; a locale not in the available list gives null.
    String value1 = value.replaceAll("-", "_");
    if (locale.toString().equalsIgnoreCase(value1) == true) {
     return locale;
    }
   }
   Log.info(new StringBuffer().
    append("Couldn't convert '").
    append(object).
    append("'.").
    toString());
   return null;
  }
 }

 /**
  * Handles "timezone:..." strings, accepting only exact, case-sensitive known zone IDs.
  */
 private final static class TimeZoneReader extends PLObjectInputReader {

  static Class timeZoneClass;

  private static final Class Type = timeZoneClass == null ? (timeZoneClass = classForName("java.util.TimeZone")) : timeZoneClass;
  private static final String Name = "timezone";

  protected TimeZoneReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   String value = (String) object;
   String[] _timeZones = TimeZone.getAvailableIDs();
   // Sorts the ID array so that binarySearch, which needs sorted input, gives a correct answer.
   Arrays.sort(_timeZones);
   if (Arrays.binarySearch(_timeZones, value) >= 0) {
    // Checked first because TimeZone.getTimeZone falls back to GMT for unknown IDs, which would
    // hide a bad value.
    return TimeZone.getTimeZone(value);
   } else {
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Map reader named "x-field", rebuilding a Field from the map's "class" and "name" entries, with
  * an optional "&" alias.
  */
 private final static class FieldReader extends PLObjectInputReader {

  static Class fieldClass;

  private static final Class Type = fieldClass == null ? (fieldClass = classForName("java.lang.reflect.Field")) : fieldClass;
  private static final String Name = "x-" + "field";

  protected FieldReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    // "class" holds an "x-class:..." string and "&" an "&:id" string, both converted through
    // readObject; "name" is used as given.
    Map value = (Map) object;
    Alias alias = (Alias) readObject(value.get("&"), aPLObjectInput);
    Class c = (Class) readObject(value.get("class"), aPLObjectInput);
    String name = (String) value.get("name");
    // getDeclaredField only searches the named class, so a field inherited from a superclass must
    // name the declaring class.
    Field field = c.getDeclaredField(name);
    if (alias != null) {
     // Registers the alias only after the field is found, so any failure leaves no alias behind.
     aPLObjectInput.aliases().put(alias.toString(), field);
    };
    return field;
   } catch (Throwable _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Map reader named "x-method", rebuilding a Method, or a Constructor when "name" is absent.
  * Parameter types come from "types".
  */
 private final static class MethodReader extends PLObjectInputReader {

  static Class methodClass;

  private static final Class Type = methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass;
  private static final String Name = "x-" + "method";

  protected MethodReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    Map value = (Map) object;
    Alias alias = (Alias) readObject(value.get("&"), aPLObjectInput);
    Class c = (Class) readObject(value.get("class"), aPLObjectInput);
    String name = (String) value.get("name");
    // "types" is a list of "x-class:..." strings; CollectionReader turns it into a list of Class
    // objects, which is then copied into the array.
    Collection typesValue = (Collection) readObject(value.get("types"), aPLObjectInput);
    Class[] types = new Class[typesValue.size()];
    Executable executable = null;
    typesValue.toArray(types);
    try {
     // A missing "name" selects a constructor with the given parameter types.
     if (name == null) {
      executable = c.getDeclaredConstructor(types);
     } else {
      executable = c.getDeclaredMethod(name, types);
     }
    } catch (Throwable _err) {
     Log.log(Level.FINER, _err.getMessage(), _err);
    };
    if (alias != null) {
     aPLObjectInput.aliases().put(alias.toString(), executable);
    };
    return executable;
   } catch (Throwable _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Map reader named "x-proxy", building a dynamic proxy from a "handler" node and an "interfaces"
  * list.
  */
 private final static class ProxyReader extends PLObjectInputReader {

  static Class proxyClass;

  private static final Class Type = proxyClass == null ? (proxyClass = classForName("java.lang.reflect.Proxy")) : proxyClass;
  private static final String Name = "x-" + "proxy";

  protected ProxyReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    Map value = (Map) object;
    Alias alias = (Alias) readObject(value.get("&"), aPLObjectInput);
    // The handler is a nested node, for example an "x-object" map, converted before the proxy is
    // created.
    InvocationHandler handler = (InvocationHandler) readObject(value.get("handler"), aPLObjectInput);
    Collection interfaces = (Collection) readObject(value.get("interfaces"), aPLObjectInput);
    Class[] types = new Class[interfaces.size()];
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    interfaces.toArray(types);
    Proxy.getProxyClass(loader, types);
    // Uses the context class loader, which must be able to see every listed interface, otherwise
    // the call throws and null is returned.
    Object proxy = Proxy.newProxyInstance(loader, types, handler);
    if (alias != null) {
     aPLObjectInput.aliases().put(alias.toString(), proxy);
    };
    return proxy;
   } catch (Throwable _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Top-level reader for lists and other collections; each element is converted through readObject.
  */
 private final static class CollectionReader extends PLObjectInputReader {

  static Class collectionClass;

  private static final Class Type = collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass;

  protected CollectionReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return null;
  }

  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   Collection value = (Collection) object;
   Collection collection;
   // An empty collection is returned as the same instance, with nothing to convert.
   if (value.isEmpty() == false) {
    // The result is always an ArrayList, even when the input is a Set.
    collection = new ArrayList(value.size());
    if (value instanceof List) {
     List valueList = (List) value;
     int last = valueList.size() - 1;
     Object aliasObj = valueList.get(last);
     // A trailing "&:id" string marks the list itself as an alias target; it is only looked for
     // when the input is a List.
     if (aliasObj instanceof String && ((String) aliasObj).startsWith("&:") == true) {
      // Removes the marker from the caller's list so the loop below does not add it as an element.
      valueList.remove(last);
      // Registered before the elements are read, so an element such as "*:L1" inside the list
      // resolves to the list being built. Example: ["int:1", "*:L1", "&:L1"] gives [1, <the list
      // itself>].
      aPLObjectInput.aliases().put(readObject(aliasObj, aPLObjectInput).toString(), collection);
     }
    }
    Iterator i = value.iterator();
    for (; i.hasNext() == true;) {
     Object v = readObject(i.next(), aPLObjectInput);
     collection.add(v);
    }
   } else {
    collection = value;
   }
   return collection;
  }
 }

 /**
  * Top-level reader for maps. A ":" entry names a specialised reader, such as "x-object" or a
  * custom one. Without a known name, keys and values are converted one by one into a new ordered
  * map.
  */
 private final static class MapReader extends PLObjectInputReader {

  static Class mapClass;

  private static final Class Type = mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass;
  /**
   * Readers selected by a map's ":" entry; each is created in init() and keyed by its name().
   */
  private static final Class[] Classes = {methodReaderClass == null ? (methodReaderClass = classForName("alt.dev.pl.PLObjectInputReader$MethodReader")) : methodReaderClass,
   fieldReaderClass == null ? (fieldReaderClass = classForName("alt.dev.pl.PLObjectInputReader$FieldReader")) : fieldReaderClass,
   proxyReaderClass == null ? (proxyReaderClass = classForName("alt.dev.pl.PLObjectInputReader$ProxyReader")) : proxyReaderClass,
   objectReaderClass == null ? (objectReaderClass = classForName("alt.dev.pl.PLObjectInputReader$ObjectReader")) : objectReaderClass
  };


  private final Map _readers = new HashMap(Classes.length);
  private final Map _customReaders = new HashMap();

  protected MapReader() {
   super();
   init();
  }

  private void init() {
   Class[] classes = Classes;
   for (int i = 0, l = classes.length; i < l; i++) {
    Class c = classes[i];
    try {
     PLObjectInputReader reader = (PLObjectInputReader) c.newInstance();
     String name = reader.name();
     if (name != null) {
      if (_readers.containsKey(name) == false) {
       _readers.put(name, reader);
      } else {
       throw new IllegalArgumentException(new StringBuffer().
        append("PLObjectInputReader.MapReader: duplicate name in ").
        append(c).toString());
      }
     } else {
      throw new IllegalArgumentException(new StringBuffer().
       append("PLObjectInputReader.MapReader: null name in ").
       append(c).toString());
     }
    } catch (Exception _e) {
     throw new RuntimeException(_e.getMessage(), _e);
    }
   }
  }

  private Map customReaders() {
   return _customReaders;
  }

  /**
   * A reader with a null name is ignored here without an error, as in StringReader.
   */
  private void registerCustomReader(PLObjectInputReader reader) {
   if (reader != null) {
    String name = reader.name();
    if (name != null) {
     Map customReaders = customReaders();
     if (customReaders.containsKey(name) == false) {
      customReaders.put(name, reader);
     } else {
      throw new IllegalArgumentException(new StringBuffer().
       append("PLObjectInputReader.MapReader.registerCustomReader: duplicate name in ").
       append(reader).toString());
     }
    }
   } else {
    throw new IllegalArgumentException("PLObjectInputReader.MapReader.registerCustomReader: null reader");
   }
  }

  private Map readers() {
   return _readers;
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return null;
  }

  /**
   * Example: {":": "x-field", "class": "x-class:java.awt.Point", "name": "x"} goes to FieldReader.
   * {"int:1": "a", "&": "&:m1"} becomes a LinkedHashMap {1: "a"} registered as alias m1.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   Map value = (Map) object;
   if (value.isEmpty() == false) {
    // A missing ":" entry gives a null name, which matches no reader and leads to the plain-map
    // path.
    Object key = value.get(":");
    String name = (String) key;
    Map customReaders = customReaders();
    // Custom readers are searched first, as in StringReader.
    PLObjectInputReader reader = (PLObjectInputReader) customReaders.get(name);
    if (reader == null) {
     Map readers = readers();
     reader = (PLObjectInputReader) readers.get(name);
    }
    if (reader == null) {
     // Removes "&" from the caller's map so the alias marker does not end up as an entry of the
     // result.
     Object aliasObj = readObject(value.remove("&"), aPLObjectInput);
     Alias alias = (Alias) aliasObj;
     // LinkedHashMap keeps the input's iteration order.
     Map value1 = new LinkedHashMap(value.size());
     if (alias != null) {
      // Registered before the entries are converted so that nested "*:id" pointers back to this
      // map resolve.
      aPLObjectInput.aliases().put(alias.toString(), value1);
     }
     Iterator i = value.keySet().iterator();
     for (; i.hasNext() == true;) {
      key = i.next();
      // Keys are converted too, so "int:1" becomes Integer 1; an unknown ":" name stays in the
      // result as the plain key ":".
      Object k = readObject(key, aPLObjectInput);
      Object v = value.get(key);
      v = readObject(v, aPLObjectInput);
      value1.put(k, v);
     }
     return value1;
    } else {
     // The specialised reader receives the raw map, ":" entry included.
     return reader.read(value, aPLObjectInput);
    }
   } else {
    // An empty map is returned as the same instance.
    return value;
   }
  }
 }

 /**
  * Map reader named "x-object". It creates an instance of "class", registers "&", converts
  * "values" and fills the instance from them. Serializable-style objects are filled from a map of
  * field name to value, and Externalizable ones from a list handed to readExternal.
  */
 private final static class ObjectReader extends PLObjectInputReader {

  static Class objectClass;

  private static final Class Type = objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass;
  private static final String Name = "x-" + "object";

  protected ObjectReader() {
   super();
  }

  protected Class type() {
   return Type;
  }

  protected String name() {
   return Name;
  }

  /**
   * Serialization creates the instance through the no-argument constructor of the first superclass
   * that is not Serializable, not through the class's own constructors. ObjectStreamClass.lookup
   * returns null for classes that are not Serializable, so those fail here and the caller moves
   * on.
   */
  private Object readObjectOfClass(Class c) throws Exception {
   // Builds a minimal serialization stream for the class so an instance is created without calling its constructor.
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   DataOutputStream dos = new DataOutputStream(baos);

   dos.writeShort(ObjectStreamConstants.STREAM_MAGIC);
   dos.writeShort(ObjectStreamConstants.STREAM_VERSION);

   dos.writeByte(ObjectStreamConstants.TC_OBJECT);
   dos.writeByte(ObjectStreamConstants.TC_CLASSDESC);
   dos.writeUTF(c.getName());
   // Writes the class's real serialVersionUID so ObjectInputStream accepts the description as
   // matching the local class.
   long serialVersionUID =
    ObjectStreamClass.lookup(c).getSerialVersionUID();
   dos.writeLong(serialVersionUID);
   dos.writeByte(ObjectStreamConstants.SC_SERIALIZABLE);
   // Declares zero serialized fields, so the object comes back with its fields at their default
   // values, to be filled in afterwards.
   dos.writeShort(0); /* Fields.length */

   // Ends the class annotation block.
   dos.writeByte(ObjectStreamConstants.TC_ENDBLOCKDATA);
   // A null superclass descriptor keeps the stream to this one class; inherited fields also stay
   // at defaults.
   dos.writeByte(ObjectStreamConstants.TC_NULL); /* superclass */

   ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
   return ois.readObject();
  }

  /**
   * Tries three ways in turn: the public no-argument constructor, any declared no-argument
   * constructor made accessible, then the serialization stream above. Returns null only after
   * logging when all three fail.
   */
  private Object objectOfClass(Class c) {
   try {
    return c.newInstance();
   } catch (Throwable _err) {
    try {
     // Covers private or protected no-argument constructors, which newInstance refuses.
     Constructor[] constructors = c.getDeclaredConstructors();
     for (int i = 0, l = constructors.length; i < l; i++) {
      Constructor constructor = constructors[i];
      if (constructor.getParameterTypes().length == 0) {
       constructor.setAccessible(true);
       return constructor.newInstance();
      }
     }
    } catch (Throwable _e2) {
    }
    try {
     return readObjectOfClass(c);
    } catch (Throwable _e2) {
     Log.info(new StringBuffer().append("Couldn't instantiate ").append(c).append(".").toString());
    }
    return null;
   }
  }

  /**
   * Calls a readResolve method declared directly on the class, as Java deserialization would, so
   * singletons and enum-like classes can substitute their canonical instance. A replacement that
   * differs is resolved again, recursively. A readResolve inherited from a superclass is not
   * found, because only declared methods are searched.
   */
  private Object replaceObject(Object object) {
   Object o = object;
   if (object instanceof Serializable) {
    try {
     Method method = object.getClass().getDeclaredMethod("readResolve");
     method.setAccessible(true);
     o = method.invoke(object);
     // Stops once readResolve returns null or an equal object, which ends the recursion.
     if (o != null && o.equals(object) == false) {
      o = replaceObject(o);
     }
    } catch (NoSuchMethodException _err1) {
     // Many classes don't have readResolve - not an error condition.
    } catch (Throwable _err) {
     Log.log(Level.FINER, _err.getMessage(), _err);
     Log.info(new StringBuffer().
      append("Couldn't replace object ").
      append(object).
      append(".").
      toString());
    }
   }
   return o;
  }

  /**
   * Example: {":": "x-object", "class": "x-class:com.acme.Pt", "&": "&:p1", "values": {"x":
   * "int:3"}} creates a Pt, registers it as p1 and sets its x field to 3.
   */
  protected Object read(Object object, PLObjectInput aPLObjectInput) {
   try {
    Map value = (Map) object;
    Class c = (Class) readObject(value.get("class"), aPLObjectInput);
    Alias alias = (Alias) readObject(value.get("&"), aPLObjectInput);
    Object o = objectOfClass(c);
    // Registered before "values" is read, so fields that point back with "*:p1" get this instance,
    // allowing cycles.
    if (alias != null) {
     aPLObjectInput.aliases().put(alias.toString(), o);
    };
    // "values" is converted in full before it is applied: a map for Serializable-style objects, or
    // a list for Externalizable ones.
    Object values1 = readObject(value.get("values"), aPLObjectInput);
    if (o instanceof Externalizable) {
     o = ExternalizableReader.readObject(o, (List) values1, aPLObjectInput);
    } else {
     o = SerializableReader.readObject(o, (Map) values1, aPLObjectInput);
    };
    // References resolved while reading "values" keep the instance from before any readResolve
    // replacement.
    o = replaceObject(o);
    if (alias != null) {
     // Re-registers so later pointers see the replacement returned by readResolve.
     aPLObjectInput.aliases().put(alias.toString(), o);
    };
    return o;
   } catch (Throwable _err) {
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().
     append("Couldn't convert '").
     append(object).
     append("'.").
     toString());
    return null;
   }
  }
 }

 /**
  * Fills an object's fields by reflection from a map of field name to converted value, adapting
  * each value to the field's declared type.
  */
 private static final class SerializableReader {
  /**
   * Gathers settable fields along the whole superclass chain. A subclass field shadows a
   * superclass field of the same name, because superclass entries are only added for names not yet
   * present. Returns null when no field qualifies.
   */
  private static Map fields(Class c) throws Exception {
   Field[] fields = c.getDeclaredFields();
   if (fields != null) {
    Map _fields = new LinkedHashMap(fields.length);
    for (int i = 0, l = fields.length; i < l; i++) {
     Field field = fields[i];
     int modifiers = field.getModifiers();
     // Static, final and transient fields are skipped, so they keep whatever the construction path
     // gave them.
     if (Modifier.isStatic(modifiers) == false
      && Modifier.isFinal(modifiers) == false
      && Modifier.isTransient(modifiers) == false) {
      field.setAccessible(true);
      String name = field.getName();
      _fields.put(name, field);
     }
    }
    // Recurses up to Object; Object has no superclass, which ends the recursion.
    if (c.getSuperclass() != null) {
     Map superfields = fields(c.getSuperclass());
     if (superfields != null) {
      Iterator i = superfields.keySet().iterator();
      for (; i.hasNext() == true;) {
       Object name = i.next();
       if (_fields.containsKey(name) == false) {
        _fields.put(name, superfields.get(name));
       }
      }
     }
    }
    // Null instead of an empty map lets the caller skip filling with one check.
    if (_fields.isEmpty() == true) {
     _fields = null;
    }
    return _fields;
   } else {
    return null;
   }
  }

  /**
   * Copies a map into a new instance of the field's declared type, used when the field's type is a
   * Map that the converted LinkedHashMap cannot be assigned to, such as TreeMap. Null keys and
   * null values are skipped, and a put that fails is only logged.
   */
  private static Object mapValueForField(Object value, Field field) throws Exception {
   Map _value = (Map) value;
   // Needs a concrete class with a public no-argument constructor; the resulting exception is
   // caught by the caller, and the field is left as it was.
   Map _collation = (Map) field.getType().newInstance();
   Iterator i = _value.keySet().iterator();
   for (; i.hasNext() == true;) {
    Object k = i.next();
    if (k != null) {
     Object _value1 = _value.get(k);
     if (_value1 != null) {
      try {
       _collation.put(k, _value1);
      } catch (Exception _e) {
       Log.log(Level.FINER, _e.getMessage(), _e);
      }
     }
    }
   }
   return _collation;
  }

  /**
   * Builds an array of the field's component type from a list. Array.set unboxes wrappers, so
   * [Integer 1, Integer 2] fills an int[] as {1, 2}; an element of the wrong type makes Array.set
   * throw.
   */
  private static Object arrayValueForField(Object value, Field field) throws Exception {
   Collection _value = (Collection) value;
   Class componentType = field.getType().getComponentType();
   Object a = Array.newInstance(componentType, _value.size());
   int i = 0;
   for (Iterator ci = _value.iterator(); ci.hasNext() == true;) {
    Object _v = ci.next();
    Array.set(a, i++, _v);
   }
   return a;
  }

  /**
   * Adapts a converted value to a field's declared type. Strings become char arrays or single
   * chars, byte fields take the first element of a byte[] value, and lists become arrays or new
   * collections. Incompatible values go to a Map, Collection, String or StringBuffer form
   * depending on the field type. Anything else, including null, is returned as it is and may still
   * be rejected by Field.set.
   */
  private static Object valueForField(Object value, Field field) throws Exception {
   Object _value;
   if (value != null) {
    Class _class = field.getType();
    Class vc = value.getClass();
    // A char[] field expects a String and gets its characters, so "abc" becomes {'a', 'b', 'c'}.
    if (_class == (charArrayClass == null ? (charArrayClass = classForName("[C")) : charArrayClass)) {
     _value = ((String) value).toCharArray();
    } else if  (_class == byte.class || _class == Byte.class) {
     // Takes only the first element of a byte[] value and throws if the value is not a byte[].
     _value = new Byte(((byte[]) value)[0]);
    } else if  (_class == char.class || _class == Character.class) {
     // Takes the first character, so "xyz" gives 'x'; an empty string throws.
     _value = new Character(((String) value).charAt(0));
    } else if (_class.isArray() == true) {
     // Lists become arrays through arrayValueForField; a value that is already an array is kept.
     if (vc.isArray() == false) {
      _value = arrayValueForField(value, field);
     } else {
      _value = value;
     }
    } else if (_class.isAssignableFrom(vc) == false) {
     // Only reached when the value does not fit the field as it is, for example a LinkedHashMap
     // for a TreeMap field.
     if ((mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).isAssignableFrom(_class) == true) {
      _value = mapValueForField(value, field);
     } else if ((collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass).isAssignableFrom(_class) == true) {
      // An interface type such as Set gets a LinkedHashSet; a concrete type is instantiated. A Set
      // field receiving [1, 1, 2] therefore holds {1, 2}.
      Collection _v = (Collection) (_class.isInterface() == true ? new LinkedHashSet() : _class.newInstance());
      _v.addAll((Collection) value);
      _value = _v;
     } else if ((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).isAssignableFrom(_class) == true) {
      // Non-string values are turned into text with toString, so a String field given Integer 7
      // gets "7".
      _value = value.toString();
     } else if ((stringBufferClass == null ? (stringBufferClass = classForName("java.lang.StringBuffer")) : stringBufferClass).isAssignableFrom(_class) == true) {
      _value = new StringBuffer(value.toString());
     } else {
      // Left unchanged; Field.set then decides whether it fits, and a failure is logged per field.
      _value = value;
     }
    } else {
     _value = value;
    }
   } else {
    _value = value;
   };
   return _value;
  }

  /**
   * Sets each settable field from the entry with the same name. A missing entry gives null:
   * primitive fields keep their current value, while reference fields are set to null. A null
   * object or an empty or null map leaves the object untouched. One field's failure is logged and
   * the rest are still set.
   */
  protected static Object readObject(Object object, Map values, PLObjectInput aPLObjectInput) {
   try {
    if (object != null
     && values != null
     && values.isEmpty() == false) {
     Map fields = fields(object.getClass());
     if (fields != null) {
      Iterator i = fields.keySet().iterator();
      for (; i.hasNext() == true;) {
       String key = (String) i.next();
       Field field = (Field) fields.get(key);
       Object value = null;
       Class _class = field.getType();
       value = values.get(key);
       try {
        value = valueForField(value, field);
        // Field.set would throw on null for a primitive field, so null leaves the primitive at its
        // current value.
        if (_class.isPrimitive() == true) {
         if (value != null) {
          field.set(object, value);
         }
        } else {
         field.set(object, value);
        }
       } catch (Throwable _err) {
        // Per-field failures are logged and the loop moves on to the next field.
        Log.log(Level.FINER, _err.getMessage(), _err);
        Log.info(new StringBuffer().
         append("Couldn't set ").
         append(object.getClass()).
         append(" '").
         append(key).
         append("' field to '").
         append(value).
         append("'.").
         toString());
       }
      }
     }
    }
   } catch (Throwable _err) {
    // Reached when gathering the fields fails.
    Log.log(Level.FINER, _err.getMessage(), _err);
    Log.info(new StringBuffer().append("Couldn't convert ").
     append(object.getClass()).append(".").
     toString());
   }
   return object;
  }
 }

    /**
     * Fills an Externalizable object by calling its readExternal with the converted "values" list.
     */
    private static final class ExternalizableReader {
        protected static Object readObject(Object object, List values, PLObjectInput aPLObjectInput) {
            if (object != null
                && values != null
                && values.isEmpty() == false) {
                Externalizable ext = (Externalizable)object;
                // Wraps the list in a new PLObjectInput that is passed to readExternal.
                PLObjectInput plOut = new PLObjectInput(values);
                try {
                    // Any failure inside readExternal is logged and the partly filled object is
                    // still returned.
                    ext.readExternal(plOut);
                } catch (Throwable _err) {
                    Log.log(Level.FINER, _err.getMessage(), _err);
                    Log.info(new StringBuffer().append("Couldn't convert ").
                        append(object.getClass()).append(".").
                        toString());
                }
            }
            return object;
        }
    }

}

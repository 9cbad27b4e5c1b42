package alt.dev.pl;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object for serialising objects to the Property List format.
 * <p>
 * Supports converting objects before they are written.
 * To do so the delegate should implement the method
 * {@link Delegate#valueForObject(PLWriter, Object)}.
 * If the method returns <code>null</code> an empty string is written.
 * </p>
 */
public class PLWriter {
    /**
     * The default log object to use.
     */
    private static final Logger Log = Logger.getLogger(PLWriter.class.getName());

    /**
     * The encoding for the written data.
     */
    public static final String Encoding = "UTF-8";

    /**
     * The Property List prolog.
     */
    private static final String Prolog =
        "/* { \":\" = \"prolog\"; \"version\" = \"1.0\"; \"encoding\" = \"" + Encoding + "\"; } */";

    /**
     * Any PLWriter delegate.
     */
    public static interface Delegate {
        /**
         * Asks the delegate to return the value to write for the given object.
         */
        public Object valueForObject(PLWriter writer, Object object);
    }

    /**
     * The object writer classes, in lookup order.
     */
    private static final Class[] Classes = new Class[] {
        MapWriter.class,
        CollectionWriter.class,
        BytesWriter.class,
        StringWriter.class
    };

    /**
     * An array containing all <code>ObjectWriter</code> instances.
     * Instantiated at class initialisation binding them to respective classes
     * in {@link #Classes}.
     */
    private static final ObjectWriter[] _writers = new ObjectWriter[Classes.length];

    /**
     * A map of all type writers.
     */
    private static final Map _writersMap = new IdentityHashMap(Classes.length);

    /**
     * Static initialiser instantiating the objects in {@link #Classes},
     * adding them to the {@link #_writers} array and filling the
     * map of type writers.
     */
    static {
        for (int i = 0; i < Classes.length; i++) {
            Class cls = Classes[i];
            try {
                ObjectWriter writer = (ObjectWriter) cls.newInstance();
                Class type = writer.type();
                if (type != null) {
                    if (!_writersMap.containsKey(type)) {
                        _writersMap.put(type, writer);
                        _writers[i] = writer;
                    }
                    else {
                        throw new IllegalArgumentException("PLWriter: duplicate type in " + cls);
                    }
                }
                else {
                    throw new IllegalArgumentException("PLWriter: null type in " + cls);
                }
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * The character encoding used when writing.
     */
    private String _encoding = null;

    /**
     * The object to write characters to.
     */
    private BufferedWriter _writer = null;

    /**
     * Any set delegate object.
     */
    private Delegate _delegate = null;

    /**
     * Designated constructor.
     *
     * @param output The stream to write to.
     * @param encoding The character encoding to use.
     * @see #setEncoding(String)
     */
    private PLWriter(OutputStream output, String encoding) {
        super();

        setEncoding(encoding);
        setOutputStream(output);
    }

    /**
     * Convenience constructor using the default encoding to write the data.
     *
     * @param output The stream to write to.
     * @see #Encoding
     * @see #setEncoding(String)
     */
    public PLWriter(OutputStream output) {
        this(output, Encoding);
    }

    /*
     * All the basics.
     */

    /**
     * Returns the static array of {@link #_writers}.
     */
    private static ObjectWriter[] writers() { return _writers; }

    /**
     * Returns the static map of type writers.
     */
    private static Map writersMap() { return _writersMap; }

    /**
     * Convenience method for writing objects as PList strings.
     */
    public static String toString(Object object) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PLWriter writer = new PLWriter(stream);
            writer.writeObject(object);
            return new String(stream.toByteArray(), writer.encoding());
        }
        catch (Exception ex) {
            Log.log(Level.FINER, ex.getMessage(), ex);
            Log.info("Couldn't convert '" + object + "'.");
            return null;
        }
    }

    /**
     * Getter for the set or the PLWriter encoding.
     *
     * @see #setEncoding(String)
     * @see #Encoding
     */
    public String encoding() { return _encoding; }

    /**
     * Setter for the encoding for the data.
     * <p>
     * The default encoding is {@link #Encoding}.
     * </p>
     *
     * @see #Encoding
     */
    private void setEncoding(String value) {
        if (value != null) {
            _encoding = value;
        }
        else {
            throw new IllegalArgumentException("PLWriter.setEncoding: null value");
        }
    }

    /**
     * Setter for the <code>OutputStream</code> to write the data to.
     */
    private void setOutputStream(OutputStream output) {
        if (output != null) {
            try {
                _writer = new BufferedWriter(new OutputStreamWriter(output, encoding()));
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        else {
            throw new IllegalArgumentException("PLWriter.setOutputStream: null value");
        }
    }

    /**
     * Getter for the writer wrapping the output stream.
     */
    private BufferedWriter writer() { return _writer; }

    /*
     * Delegation.
     */

    /**
     * Getter for the currently set delegate.
     */
    public Delegate delegate() { return _delegate; }
    /**
     * Setter for the delegate object.
     */
    public void setDelegate(Delegate delegate) { _delegate = delegate; }


    /*
     * Writing of data.
     */

    /**
     * Writes an object to a output stream.
     */
    public void writeObject(Object object) throws IOException {
        if (object != null) {
            writeObject(object, 0);
            writer().flush();
        }
        else {
            throw new IllegalArgumentException("PLWriter.writeObject: null object");
        }
    }

    /**
     * Returns the value from the delegate, or the object itself if no
     * delegate is set; a <code>null</code> value becomes an empty string.
     */
    private Object valueForObject(Object object) {
        Object result = object;

        if (delegate() != null) {
            result = delegate().valueForObject(this, object);
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Writes the object at the given indentation level using the writer
     * registered for its exact class, else the first writer that can handle it.
     */
    private void writeObject(Object object, int indent) throws IOException {
        Object value = valueForObject(object);
        ObjectWriter writer = (ObjectWriter) writersMap().get(value.getClass());
        if (writer == null) {
            ObjectWriter[] _writers = writers();
            for (int i = 0, n = _writers.length; i < n; i++) {
                ObjectWriter w = _writers[i];
                if (w.canHandleObject(value)) {
                    writer = w;
                    break;
                }
            }
        }
        if (writer == null) { /* Fall back to the string writer. */
            writer = writers()[3];
        }
        writer.writeObject(value, this, indent);
    }

    /*
     * Some helpers.
     */

    /**
     * Convenience method for getting a class object for the given class name.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /*
     * The various writers for the different object types.
     */

    private static abstract class ObjectWriter {
        /**
         * Character used when writing indentation spaces.
         */
        private static final char Indent = '\t';

        protected ObjectWriter() {}

        /**
         * Getter for the type the object writer is writing.
         */
        protected abstract Class type();

        /**
         * Returns whether or not the receiver can write the given object.
         */
        protected boolean canHandleObject(Object object) {
            return object != null && type().isAssignableFrom(object.getClass());
        }

        /**
         * Writes the receivers indentation level to the output.
         */
        protected void indent(BufferedWriter writer, int indent) throws IOException {
            for (int i = 0; i < indent; i++) {
                writer.write(Indent);
            }
        }

        /**
         * Writes the given object to the output of the given context.
         */
        protected abstract void writeObject(Object object, PLWriter cntext, int indent) throws IOException;
    }


    /*
     * StringWriter
     */

    private static final class StringWriter extends ObjectWriter {
        private static final Class Type = classForName("java.lang.String");
        private static final char Open = '"';
        private static final char Close = '"';
        private static final char[] EscapeChars     = { '"', '\\' };
        private static final String[] EscapeValues  = { "\\\"", "\\\\" };
        private static final Map EscapeMap = new HashMap(EscapeChars.length);
        static {
            for (int i = 0; i < EscapeChars.length; i++) {
                char c = EscapeChars[i];
                Character character = new Character(c);

                String value = EscapeValues[i];
                EscapeMap.put(character, value);
            }
            Arrays.sort(EscapeChars);
        }

        protected StringWriter() { super(); }

        protected Class type() { return Type; }

        protected boolean canHandleObject(Object object) {
            return object != null; // We'll handle any object.
        }

        /**
         * Returns an escaped character if <code>c</code> is in the list of
         * characters to escape.
         */
        private String escapeValueForChar(char c) {
            String result = null;

            if (Arrays.binarySearch(EscapeChars, c) >= 0) {
                Character character = new Character(c);
                result = (String) EscapeMap.get(character);
            }

            return result;
        }


        protected void writeObject(Object object, PLWriter context, int indent) throws IOException {
            BufferedWriter writer = context.writer();

            String string = object.toString();

            writer.write(Open);
            if (string != null && string.length() > 0) {
                char[] chars = string.toCharArray();
                for (int i = 0, len = chars.length; i < len; i++) {
                    char c = chars[i];
                    String escaped = escapeValueForChar(c);
                    if (escaped != null) {
                        writer.write(escaped);
                    }
                    else {
                        writer.write(c);
                    }
                }
            }
            writer.write(Close);
        }
    }


    /*
     * BytesWriter
     */

    private static final class BytesWriter extends PLWriter.ObjectWriter {
        private static final Class Type = classForName("[B");
        private static final char Open = '<';
        private static final char Close = '>';

        protected BytesWriter() { super(); }

        protected Class type() { return Type; }

        protected void writeObject(Object object, PLWriter context, int indent) throws IOException {
            BufferedWriter writer = context.writer();

            byte[] bytes = (byte[]) object;

            writer.write(Open);
            writer.write(HexCoder.encode(bytes));
            writer.write(Close);
        }
    }


    /*
     * CollectionWriter
     */

    private static final class CollectionWriter extends PLWriter.ObjectWriter {
        private static final Class Type = classForName("java.util.Collection");
        private static final char Open = '(';
        private static final char Close = ')';
        private static final char Separator = ',';

        protected CollectionWriter() { super(); }

        protected Class type() { return Type; }

        protected void writeObject(Object object, PLWriter context, int indent) throws IOException {
            BufferedWriter writer = context.writer();

            Collection collection = (Collection) object;

            if (!collection.isEmpty()) {
                if (indent > 0) {
                    writer.newLine();
                    indent(writer, indent);
                }

                writer.write(Open);

                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    writer.newLine();
                    indent(writer, indent+1);

                    context.writeObject(item, indent+1);

                    if (it.hasNext()) {
                        writer.write(Separator);
                    }
                }

                writer.newLine();
                indent(writer, indent);
                writer.write(Close);
            }
            else {
                writer.write(Open);
                writer.write(Close);
            }

        }
    }


    /*
     * MapWriter
     */

    private static final class MapWriter extends PLWriter.ObjectWriter {
        private static final Class Type = classForName("java.util.Map");
        private static final char Open = '{';
        private static final char Close = '}';
        private static final char[] Separator = " = ".toCharArray();
        private static final char End = ';';

        protected MapWriter() { super(); }

        protected Class type() { return Type; }

        protected void writeObject(Object object, PLWriter context, int indent) throws IOException {
            BufferedWriter writer = context.writer();

            Map map = (Map) object;

            if (!map.isEmpty()) {
                if (indent > 0) {
                    writer.newLine();
                    indent(writer, indent);
                }

                writer.write(Open);

                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    Object value = map.get(key);

                    writer.newLine();
                    indent(writer, indent+1);
                    context.writeObject(key, indent+1);
                    writer.write(Separator);
                    context.writeObject(value, indent+1);
                    writer.write(End);
                }

                writer.newLine();
                indent(writer, indent);
                writer.write(Close);
            }
            else {
                writer.write(Open);
                writer.write(Close);
            }
        }
    }
}

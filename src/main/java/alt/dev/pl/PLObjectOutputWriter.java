/*
 * Converts arbitrary Java objects into a tree of plain values (type-prefixed strings, byte arrays,
 * lists and linked maps) by choosing one writer per object and letting composite writers recurse
 * through writeObject. Lookup tries custom writers registered at run time before the built-in
 * ones; in each group an exact-class map hit wins, otherwise the first writer in list order whose
 * canHandleObject accepts the object. The built-in writers are created in the static block, and
 * their type constants fill the shared class cache at the bottom of the class as a side effect.
 * For writers that opt into aliasing, writeObject consults the PLObjectOutput passed along to
 * substitute an alias object and to tag maps and lists with an "&:" identifier. Objects without a
 * dedicated writer become "x-object" maps built from writeExternal output or from their reflected
 * instance fields.
 */
package alt.dev.pl;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses must return from type() a non-null class that no other writer in the same group uses,
 * and return the converted form from write; canHandleObject and shouldAlias may be overridden to
 * widen matching or to enable alias tagging.
 */
public abstract class PLObjectOutputWriter{
	/**
	 * Shared by the nested writers: failures are logged at FINER with the stack trace and
	 * summarised at INFO.
	 */
	private static final Logger Log = Logger.getLogger(PLObjectOutputWriter.class.getName());
	/**
	 * The order is the scan priority when no exact-class entry matches, so specific types must
	 * precede broader ones; NullWriter must stay first because defaultWriterForObject returns
	 * index 0 for null, and ObjectWriter accepts any non-null object, so a writer placed after it
	 * would never be reached by the scan.
	 */
	private static final Class[] Classes = {
		NullWriter.class,
		AliasWriter.class,
		StringWriter.class,
		MapWriter.class,
		CollectionWriter.class,
		BooleanWriter.class,
		ByteWriter.class,
		CharacterWriter.class,
		CharSequenceWriter.class,
		ClassWriter.class,
		DoubleWriter.class,
		FloatWriter.class,
		IntegerWriter.class,
		LongWriter.class,
		ShortWriter.class,
		ByteArrayOutputStreamWriter.class,
		FileWriter.class,
		BigDecimalWriter.class,
		BigIntegerWriter.class,
		InetAddressWriter.class,
		URIWriter.class,
		URLWriter.class,
		CharsetWriter.class,
		CalendarWriter.class,
		CurrencyWriter.class,
		DateWriter.class,
		LocaleWriter.class,
		TimeZoneWriter.class,
		BytesWriter.class,
		ByteArrayWriter.class,
		CharsWriter.class,
		CharactersWriter.class,
		ObjectsWriter.class,
		ConstructorWriter.class,
		MethodWriter.class,
		FieldWriter.class,
		ProxyWriter.class,
		ObjectWriter.class
	};
	/**
	 * Instances in the same order as Classes; index 0 is the null writer.
	 */
	private static final PLObjectOutputWriter[] _writers = new PLObjectOutputWriter[Classes.length];
	/**
	 * Keyed by each writer's type() by identity, so it only hits when an object's runtime class is
	 * exactly that type, e.g. a String or a byte[], and never for interface types such as Map.
	 */
	private static final Map _writersMap = new IdentityHashMap(Classes.length);
	/**
	 * Custom writers in registration order, scanned after the exact-type lookup in
	 * _customWritersMap misses.
	 */
	private static final Collection _customWriters = new ArrayList();
	private static final Map _customWritersMap = new IdentityHashMap();
	
	static{
		PLObjectOutputWriter writer;
		Class clazz;
		Class type;
		// Instantiating each writer triggers its static initialisation, which assigns the cache
		// fields declared at the end of this class.
		for(int i = 0; i < Classes.length; i++){
			clazz = Classes[i];
			try{
				writer = (PLObjectOutputWriter)clazz.newInstance();
				type = writer.type();
				if(type != null){
					// Two built-in writers sharing a type would leave one unreachable through the
					// map, so class initialisation fails instead.
					if(!_writersMap.containsKey(type)){
						_writersMap.put(type, writer);
						_writers[i] = writer;
					}else{
						throw new IllegalArgumentException("PLObjectOutputWriter: duplicate type in " + clazz);
					}
				}else{
					throw new IllegalArgumentException("PLObjectOutputWriter: null type in " + clazz);
				}
			}catch(Exception e){
				// The IllegalArgumentExceptions above are caught here as well and rethrown
				// wrapped; an exception escaping a static initialiser surfaces as
				// ExceptionInInitializerError and leaves the class unusable.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
	
	protected PLObjectOutputWriter(){}
	
	private static Collection customWriters(){
		return _customWriters;
	}
	
	private static Map customWritersMap(){
		return _customWritersMap;
	}
	
	/**
	 * ALL registered writers will be tested to handle the object, so this should NOT be called often
	 */
	public static void registerWriter(PLObjectOutputWriter writer){
		// A writer whose type was already registered is rejected rather than replacing the earlier
		// one.
		if(writer != null){
			Class type = writer.type();
			if(type != null){
				Map map = customWritersMap();
				if(!map.containsKey(type)){
					customWriters().add(writer);
					map.put(type, writer);
				}else{
					throw new IllegalArgumentException("PLObjectOutputWriter.registerWriter: duplicate type in " + writer);
				}
			}else{
				throw new IllegalArgumentException("PLObjectOutputWriter.registerWriter: null type in " + writer);
			}
		}else{
			throw new IllegalArgumentException("PLObjectOutputWriter.registerWriter: null writer");
		}
	}
	
	public static PLObjectOutputWriter customWriterForObject(Object object, PLObjectOutput output){
		if(object != null){
			// Exact runtime-class match first; because writerForObject asks this method before the
			// defaults, a custom writer whose type is String takes precedence over the built-in
			// StringWriter.
			PLObjectOutputWriter writer = (PLObjectOutputWriter)customWritersMap().get(object.getClass());
			if(writer == null){
				// Otherwise the first registered writer that accepts the object wins; with the
				// default canHandleObject, a custom writer whose type is Object accepts every
				// non-null value and hides every writer registered after it as well as all
				// built-in ones.
				Iterator i = customWriters().iterator();
				while(i.hasNext()){
					writer = (PLObjectOutputWriter)i.next();
					if(writer.canHandleObject(object)){
						break;
					}
					// Cleared on each pass so that null is returned when no writer accepts the
					// object.
					writer = null;
				}
			}
			return writer;
		}
		// Null never gets a custom writer; writerForObject then falls back to the default group,
		// which maps null to NullWriter.
		return null;
	}
	
	private static PLObjectOutputWriter[] writers(){
		return _writers;
	}
	
	private static Map writersMap(){
		return _writersMap;
	}
	
	public static PLObjectOutputWriter defaultWriterForObject(Object object, PLObjectOutput output){
		if(object != null){
			// Same two-step lookup as for custom writers, but over the fixed built-in list.
			PLObjectOutputWriter writer = (PLObjectOutputWriter)writersMap().get(object.getClass());
			if(writer == null){
				PLObjectOutputWriter[] writers = writers();
				// Since ObjectWriter accepts any non-null object, this scan finds a writer for
				// every non-null value. Example: a java.sql.Timestamp misses the map and is taken
				// by DateWriter through isAssignableFrom; a dynamic proxy implementing Map is
				// taken by MapWriter before ProxyWriter is tried.
				for(int i = 0; i < writers.length; i++){
					writer = writers[i];
					if(writer.canHandleObject(object)){
						break;
					}
					writer = null;
				}
			}
			return writer;
		}
		// A null object gets NullWriter, which sits at index 0 of the table.
		return writers()[0];
	}
	
	public static PLObjectOutputWriter writerForObject(Object object, PLObjectOutput output){
		// Custom writers take precedence over built-in ones for any object they accept.
		PLObjectOutputWriter writer = customWriterForObject(object, output);
		if(writer == null){
			writer = defaultWriterForObject(object, output);
		}
		return writer;
	}
	
	public static Object writeObject(Object object, PLObjectOutput output){
		PLObjectOutputWriter writer = writerForObject(object, output);
		if(writer != null){
			// Among the built-ins, only MapWriter, CollectionWriter, ObjectsWriter,
			// ConstructorWriter, MethodWriter, FieldWriter, ProxyWriter and ObjectWriter return
			// true.
			boolean shouldAlias = writer.shouldAlias();
			if(shouldAlias){
				Object alias = output.alias(object);
				// Compared by identity: when output.alias hands back a different object, that
				// object is written in its place by whichever writer matches it, and the
				// original's own write is skipped.
				if(alias != object){
					return writeObject(alias, output);
				}
			}
			Object result = writer.write(object, output);
			if(shouldAlias){
				// Asked after write; when it yields an identifier, e.g. 3, a map result gets the
				// entry "&" -> "&:3" and a collection result gets "&:3" appended as its last
				// element. Results of any other kind carry no marker.
				Object alias = output.aliasID(object);
				if(alias != null){
					if(result instanceof Map){
						((Map)result).put("&", "&:" + alias);
					}else if(result instanceof Collection){
						((Collection)result).add("&:" + alias);
					}
				}
			}
			return result;
		}
		// If no writer is found, the object is returned unconverted.
		return object;
	}
	
	/**
	 * Must be non-null; it serves as the identity key in the lookup maps and, by default, as the
	 * assignability test in canHandleObject.
	 */
	protected abstract Class type();
	
	/**
	 * Accepts instances of type() and of its subclasses or implementations; null is never accepted
	 * here.
	 */
	protected boolean canHandleObject(Object object){
		if(object != null){
			Class clazz = type();
			if(clazz.isAssignableFrom(object.getClass())){
				return true;
			}
		}
		return false;
	}
	
	protected boolean shouldAlias(){
		return false;
	}
	
	/**
	 * Returns the converted form of an object this writer accepts; composite writers call
	 * writeObject on their parts so that nested values are converted too.
	 */
	protected abstract Object write(Object object, PLObjectOutput output);
	
	/****************************** writers ******************************/
	
	private static final class NullWriter extends PLObjectOutputWriter{
		/**
		 * Void only gives this writer a unique non-null key; matching is done by the override
		 * below, which accepts null alone.
		 */
		private static final Class Type = voidClass == null? (voidClass = loadClass("java.lang.Void")) : voidClass;
		
		protected NullWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean canHandleObject(Object object){
			if(object == null){
				return true;
			}
			return false;
		}
		
		/**
		 * Null is written as the empty string, so null keys, values and elements inside maps and
		 * lists appear as "".
		 */
		protected Object write(Object object, PLObjectOutput output){
			return "";
		}
	}
	
	private static final class AliasWriter extends PLObjectOutputWriter{
		private static final Class Type = aliasClass == null? (aliasClass = loadClass("alt.dev.pl.PLObjectOutput$Alias")) : aliasClass;
		
		protected AliasWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Marks an alias reference with the "*:" prefix followed by the alias object's text.
		 */
		protected Object write(Object object, PLObjectOutput output){
			return "*:" + object.toString();
		}
	}
	
	private static final class StringWriter extends PLObjectOutputWriter{
		private static final Class Type = stringClass == null? (stringClass = loadClass("java.lang.String")) : stringClass;
		
		protected StringWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Strings pass through unchanged; other CharSequences are handled by CharSequenceWriter
		 * further down.
		 */
		protected Object write(Object object, PLObjectOutput output){
			return object;
		}
	}
	
	private static final class MapWriter extends PLObjectOutputWriter{
		private static final Class Type = mapClass == null? (mapClass = loadClass("java.util.Map")) : mapClass;
		
		protected MapWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * Builds a new LinkedHashMap in the source map's iteration order, converting every key and
		 * value; the source map is left unmodified.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Map copy = (Map)object;
			Map mcopy = new LinkedHashMap(copy.size());
			Iterator i = copy.keySet().iterator();
			Object key;
			Object value;
			while(i.hasNext()){
				key = i.next();
				value = copy.get(key);
				// Keys are compared after conversion, so two source keys that convert to equal
				// values collapse into one entry, with the later value kept: Integer 1 and the
				// String "int:1" both become "int:1".
				mcopy.put(writeObject(key, output), writeObject(value, output));
			}
			return mcopy;
		}
	}
	
	private static final class CollectionWriter extends PLObjectOutputWriter{
		private static final Class Type = collectionClass == null? (collectionClass = loadClass("java.util.Collection")) : collectionClass;
		
		protected CollectionWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * Any collection, including sets and queues, comes out as an ArrayList of converted
		 * elements in iteration order.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Collection copy = (Collection)object;
			Collection ccopy = new ArrayList(copy.size());
			Iterator i = copy.iterator();
			while(i.hasNext()){
				ccopy.add(writeObject(i.next(), output));
			}
			return ccopy;
		}
	}
	
	private static final class BooleanWriter extends PLObjectOutputWriter{
		private static final Class Type = booleanClass == null? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass;
		
		protected BooleanWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * boolean.class.getName() is "boolean", so Boolean.TRUE becomes "boolean:true"; the
		 * numeric writers below follow the same primitive-name prefix scheme.
		 */
		protected Object write(Object object, PLObjectOutput output){
			return boolean.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class ByteWriter extends PLObjectOutputWriter{
		private static final Class Type = byteClass == null? (byteClass = loadClass("java.lang.Byte")) : byteClass;
		
		protected ByteWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * A Byte becomes a one-element byte[]: Byte 7 yields {7}, the same shape BytesWriter
		 * produces for a byte[] of length one.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Byte b = (Byte)object;
			byte v = b.byteValue();
			byte[] bytes = new byte[]{v};
			return bytes;
		}
	}
	
	private static final class CharacterWriter extends PLObjectOutputWriter{
		private static final Class Type = characterClass == null? (characterClass = loadClass("java.lang.Character")) : characterClass;
		
		protected CharacterWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// A Character becomes a one-character String with no type prefix.
			return object.toString();
		}
	}
	
	private static final class CharSequenceWriter extends PLObjectOutputWriter{
		private static final Class Type = charSequenceClass == null? (charSequenceClass = loadClass("java.lang.CharSequence")) : charSequenceClass;
		
		protected CharSequenceWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * StringBuilder, StringBuffer and other CharSequences are flattened to their toString
		 * text; plain String instances reach StringWriter first through the exact-class map.
		 */
		protected Object write(Object object, PLObjectOutput output){
			return object.toString();
		}
	}
	
	private static final class ClassWriter extends PLObjectOutputWriter{
		private static final Class Type = classClass == null? (classClass = loadClass("java.lang.Class")) : classClass;
		
		protected ClassWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Prefixes the class name with "x-class:"; an array class is written as "[]" plus its
		 * component's written form. Trace for int[][]: the component int[] yields "x-class:[]int",
		 * the prefix is stripped to "[]int", and the result is "x-class:[][]int".
		 */
		protected Object write(Object object, PLObjectOutput output){
			Class clazz = (Class)object;
			StringBuffer buffer = new StringBuffer("x-class:");
			if(clazz.isArray()){
				Class component = clazz.getComponentType();
				String string = (String)write(component, null);
				string = string.substring("x-class:".length(), string.length());
				buffer.append("[]");
				buffer.append(string);
			}else{
				buffer.append(clazz.getName());
			}
			return buffer.toString();
		}
	}
	
	private static final class DoubleWriter extends PLObjectOutputWriter{
		private static final Class Type = doubleClass == null? (doubleClass = loadClass("java.lang.Double")) : doubleClass;
		
		protected DoubleWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			return double.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class FloatWriter extends PLObjectOutputWriter{
		private static final Class Type = floatClass == null? (floatClass = loadClass("java.lang.Float")) : floatClass;
		
		protected FloatWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			return float.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class IntegerWriter extends PLObjectOutputWriter{
		private static final Class Type = integerClass == null? (integerClass = loadClass("java.lang.Integer")) : integerClass;
		
		protected IntegerWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// Example: Integer 42 becomes "int:42"; Long, Short, Float and Double use "long:",
			// "short:", "float:" and "double:" in the same way.
			return int.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class LongWriter extends PLObjectOutputWriter{
		private static final Class Type = longClass == null? (longClass = loadClass("java.lang.Long")) : longClass;
		
		protected LongWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			return long.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class ShortWriter extends PLObjectOutputWriter{
		private static final Class Type = shortClass == null? (shortClass = loadClass("java.lang.Short")) : shortClass;
		
		protected ShortWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			return short.class.getName() + ":" + object.toString();
		}
	}
	
	private static final class ByteArrayOutputStreamWriter extends PLObjectOutputWriter{
		private static final Class Type = byteArrayOutputStreamClass == null? (byteArrayOutputStreamClass = loadClass("java.io.ByteArrayOutputStream")) : byteArrayOutputStreamClass;
		
		protected ByteArrayOutputStreamWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * toByteArray returns a copy of the bytes written to the stream so far.
		 */
		protected Object write(Object object, PLObjectOutput output){
			ByteArrayOutputStream os = (ByteArrayOutputStream)object;
			return os.toByteArray();
		}
	}
	
	private static final class FileWriter extends PLObjectOutputWriter{
		private static final Class Type = fileClass == null? (fileClass = loadClass("java.io.File")) : fileClass;
		
		protected FileWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			File file = (File)object;
			// toURI resolves the file against the current directory, and normalize removes "." and
			// ".." segments, so a file at /tmp/a/../b.txt becomes "uri:file:/tmp/b.txt".
			return "uri:" + file.toURI().normalize();
		}
	}
	
	private static final class BigDecimalWriter extends PLObjectOutputWriter{
		private static final Class Type = bigDecimalClass == null? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass;
		
		protected BigDecimalWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// BigDecimal.toString may use exponent notation, e.g. "x-bigdecimal:1E+3" for unscaled
			// value 1 with scale -3.
			return "x-bigdecimal:" + object.toString();
		}
	}
	
	private static final class BigIntegerWriter extends PLObjectOutputWriter{
		private static final Class Type = bigIntegerClass == null? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass;
		
		protected BigIntegerWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			return "x-biginteger:" + object.toString();
		}
	}
	
	private static final class InetAddressWriter extends PLObjectOutputWriter{
		private static final Class Type = inetAddressClass == null? (inetAddressClass = loadClass("java.net.InetAddress")) : inetAddressClass;
		
		protected InetAddressWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			InetAddress address = (InetAddress)object;
			// Writes the host name rather than the numeric address; getHostName may perform a
			// reverse lookup when the address was created without a name.
			return "address:" + address.getHostName();
		}
	}
	
	private static final class URIWriter extends PLObjectOutputWriter{
		private static final Class Type = uriClass == null? (uriClass = loadClass("java.net.URI")) : uriClass;
		
		protected URIWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			URI uri = (URI)object;
			return "uri:" + uri.normalize().toString();
		}
	}
	
	private static final class URLWriter extends PLObjectOutputWriter{
		private static final Class Type = urlClass == null? (urlClass = loadClass("java.net.URL")) : urlClass;
		
		protected URLWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			URL url = (URL)object;
			// Unlike URIWriter and FileWriter, the URL text is written without normalisation.
			return "uri:" + url.toString();
		}
	}
	
	private static final class CharsetWriter extends PLObjectOutputWriter{
		private static final Class Type = charsetClass == null? (charsetClass = loadClass("java.nio.charset.Charset")) : charsetClass;
		
		protected CharsetWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// Charset.toString gives the canonical name, e.g. "charset:UTF-8".
			return "charset:" + object.toString();
		}
	}
	
	private static final class CalendarWriter extends PLObjectOutputWriter{
		private static final Class Type = calendarClass == null? (calendarClass = loadClass("java.util.Calendar")) : calendarClass;
		
		protected CalendarWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			Calendar calendar = (Calendar)object;
			// Only the instant is kept: the calendar becomes a Date written by DateWriter, so the
			// calendar's own time zone is not part of the output.
			return writeObject(calendar.getTime(), output);
		}
	}
	
	private static final class CurrencyWriter extends PLObjectOutputWriter{
		private static final Class Type = currencyClass == null? (currencyClass = loadClass("java.util.Currency")) : currencyClass;
		
		protected CurrencyWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// Currency.toString is the currency code, so euros become "currency:EUR".
			return "currency:" + object.toString();
		}
	}
	
	private static final class DateWriter extends PLObjectOutputWriter{
		private static final Class Type = dateClass == null? (dateClass = loadClass("java.util.Date")) : dateClass;
		/**
		 * A single S prints milliseconds without zero padding, so 5 ms appears as ".5" and 500 ms
		 * as ".500"; Z appends the numeric offset, such as +0100.
		 */
		private static final String Pattern = "yyyy-MM-dd HH:mm:ss.S Z";
		/**
		 * No zone is set, so dates are formatted in the JVM default time zone.
		 */
		private static final DateFormat Format = new SimpleDateFormat(Pattern);
		
		protected DateWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			Date date = (Date)object;
			// SimpleDateFormat keeps mutable state while formatting, so each call works on its own
			// clone instead of the shared instance.
			DateFormat format = (DateFormat)Format.clone();
			return "date:" + format.format(date);
		}
	}
	
	private static final class LocaleWriter extends PLObjectOutputWriter{
		private static final Class Type = localeClass == null? (localeClass = loadClass("java.util.Locale")) : localeClass;
		
		protected LocaleWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// Locale.toString joins its parts with underscores; these become hyphens, so en_US is
			// written as "locale:en-US".
			return ("locale:" + object.toString()).replaceAll("_", "-");
		}
	}
	
	private static final class TimeZoneWriter extends PLObjectOutputWriter{
		private static final Class Type = timeZoneClass == null? (timeZoneClass = loadClass("java.util.TimeZone")) : timeZoneClass;
		
		protected TimeZoneWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			TimeZone tz = (TimeZone)object;
			// Writes the zone ID, e.g. "timezone:UTC".
			return "timezone:" + tz.getID();
		}
	}
	
	private static final class BytesWriter extends PLObjectOutputWriter{
		private static final Class Type = byteArrayClass == null? (byteArrayClass = loadClass("[B")) : byteArrayClass;
		
		protected BytesWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * A byte[] is returned as the same array, not a copy.
		 */
		protected Object write(Object object, PLObjectOutput output){
			return object;
		}
	}
	
	private static final class ByteArrayWriter extends PLObjectOutputWriter{
		private static final Class Type = byteWrapperArrayClass == null? (byteWrapperArrayClass = loadClass("[Ljava.lang.Byte;")) : byteWrapperArrayClass;
		
		protected ByteArrayWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			Byte[] bytes = (Byte[])object;
			int size = bytes.length;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			for(int i=0; i<size; i++){
				// Unboxes each element into the new byte[]; a null element throws
				// NullPointerException here.
				os.write(bytes[i].byteValue());
			}
			return os.toByteArray();
		}
	}
	
	private static final class CharsWriter extends PLObjectOutputWriter{
		private static final Class Type = charArrayClass == null? (charArrayClass = loadClass("[C")) : charArrayClass;
		
		protected CharsWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * A char[] becomes a String of the same characters.
		 */
		protected Object write(Object object, PLObjectOutput output){
			char[] chars = (char[])object;
			return new String(chars);
		}
	}
	
	private static final class CharactersWriter extends PLObjectOutputWriter{
		private static final Class Type = characterArrayClass == null? (characterArrayClass = loadClass("[Ljava.lang.Character;")) : characterArrayClass;
		
		protected CharactersWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			Character[] characters = (Character[])object;
			int size = characters.length;
			StringBuffer buffer = new StringBuffer(size);
			for(int i = 0; i < size; i++){
				// append(Object) writes a null element as the four characters "null".
				buffer.append(characters[i]);
			}
			return buffer.toString();
		}
	}
	
	private static final class ObjectsWriter extends PLObjectOutputWriter{
		private static final Class Type = objectArrayClass == null? (objectArrayClass = loadClass("[Ljava.lang.Object;")) : objectArrayClass;
		/**
		 * Primitive component types, in the same order as the wrapper classes below; the two
		 * arrays must stay index-aligned because the static block pairs them by position.
		 */
		private static final Class[] Types = {
			byte.class,
			boolean.class,
			char.class,
			double.class,
			float.class,
			int.class,
			long.class,
			short.class
		};
		/**
		 * Shadows the outer writer list inside this class; each entry reuses or fills the shared
		 * cache field for its wrapper.
		 */
		private static final Class[] Classes = {
			byteClass == null? (byteClass = loadClass("java.lang.Byte")) : byteClass,
			booleanClass == null? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass,
			characterClass == null? (characterClass = loadClass("java.lang.Character")) : characterClass,
			doubleClass == null? (doubleClass = loadClass("java.lang.Double")) : doubleClass,
			floatClass == null? (floatClass = loadClass("java.lang.Float")) : floatClass,
			integerClass == null? (integerClass = loadClass("java.lang.Integer")) : integerClass,
			longClass == null? (longClass = loadClass("java.lang.Long")) : longClass,
			shortClass == null? (shortClass = loadClass("java.lang.Short")) : shortClass
		};
		/**
		 * Primitive component type to wrapper class, used to box primitive arrays.
		 */
		private static final Map Map = new IdentityHashMap(Classes.length);
		
		static{
			for(int i = 0; i < Classes.length; i++){
				Map.put(Types[i], Classes[i]);
			}
		}
		
		protected ObjectsWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Accepts every array; in default lookup, byte[], Byte[], char[] and Character[] are
		 * caught earlier by their own writers through the exact-class map.
		 */
		protected boolean canHandleObject(Object object){
			if(object != null){
				if(object.getClass().isArray()){
					return true;
				}
			}
			return false;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * Reference arrays such as String[] are cast as they are; a primitive array is copied into
		 * a wrapper array of the same length. Trace: int[]{1, 2} maps int to Integer, fills an
		 * Integer[2] through Array.get, which boxes each element, and yields Integer[]{1, 2}.
		 */
		protected Object[] objects(Object object){
			if(!(object instanceof Object[])){
				Class type = object.getClass().getComponentType();
				type = (Class)Map.get(type);
				int size = Array.getLength(object);
				Object objects = Array.newInstance(type, size);
				for(int i = 0; i < size; i++){
					Array.set(objects, i, Array.get(object, i));// autoboxes
				}
				return (Object[])objects;
			}
			return (Object[])object;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			// The array is viewed as a List and written by CollectionWriter, so int[]{1, 2} ends
			// up as the list ["int:1", "int:2"].
			return writeObject(Arrays.asList(objects(object)), output);
		}
	}
	
	private static final class ConstructorWriter extends PLObjectOutputWriter{
		private static final Class Type = constructorClass == null? (constructorClass = loadClass("java.lang.reflect.Constructor")) : constructorClass;
		
		protected ConstructorWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * Describes a constructor as a map tagged "x-method", like MethodWriter's, but without a
		 * "name" entry and with the declaring class as its return type.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Constructor constructor = (Constructor)object;
			Class clazz = constructor.getDeclaringClass();
			List types = Arrays.asList(constructor.getParameterTypes());
			Map map = new LinkedHashMap();
			map.put(":", "x-method");
			map.put("class", clazz);
			map.put("types", types);
			map.put("return", clazz);
			// Passing the raw map through writeObject turns the Class values into "x-class:"
			// strings and the parameter types into a list of them.
			return writeObject(map, output);
		}
	}
	
	private static final class MethodWriter extends PLObjectOutputWriter{
		private static final Class Type = methodClass == null? (methodClass = loadClass("java.lang.reflect.Method")) : methodClass;
		
		protected MethodWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		protected Object write(Object object, PLObjectOutput output){
			Method method = (Method)object;
			String name = method.getName();
			Class clazz = method.getDeclaringClass();
			List types = Arrays.asList(method.getParameterTypes());
			Class returns = method.getReturnType();
			// Entries keep insertion order: tag, name, declaring class, parameter types, return
			// type.
			Map map = new LinkedHashMap();
			map.put(":", "x-method");
			map.put("name", name);
			map.put("class", clazz);
			map.put("types", types);
			map.put("return", returns);
			return writeObject(map, output);
		}
	}
	
	private static final class FieldWriter extends PLObjectOutputWriter{
		private static final Class Type = fieldClass == null? (fieldClass = loadClass("java.lang.reflect.Field")) : fieldClass;
		
		protected FieldWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * A field is described by name, declaring class and declared type under the "x-field" tag;
		 * the field's value is not read.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Field field = (Field)object;
			String name = field.getName();
			Class clazz = field.getDeclaringClass();
			Class type = field.getType();
			Map map = new LinkedHashMap();
			map.put(":", "x-field");
			map.put("name", name);
			map.put("class", clazz);
			map.put("type", type);
			return writeObject(map, output);
		}
	}
	
	private static final class ProxyWriter extends PLObjectOutputWriter{
		private static final Class Type = proxyClass == null? (proxyClass = loadClass("java.lang.reflect.Proxy")) : proxyClass;
		
		protected ProxyWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Proxy.isProxyClass admits only classes generated by Proxy, not other subclasses of
		 * Proxy; a generated class never equals Proxy itself, so the exact-class map does not hit
		 * for proxies.
		 */
		protected boolean canHandleObject(Object object){
			if(object != null){
				if(Proxy.isProxyClass(object.getClass())){
					return true;
				}
			}
			return false;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * The handler and the implemented interfaces go through writeObject, so the handler is
		 * converted by whichever writer matches it and each interface becomes an "x-class:"
		 * string.
		 */
		protected Object write(Object object, PLObjectOutput output){
			InvocationHandler handler = Proxy.getInvocationHandler(object);
			if(handler != null){
				List interfaces = Arrays.asList(object.getClass().getInterfaces());
				Map map = new LinkedHashMap();
				map.put(":", "x-proxy");
				map.put("handler", handler);
				map.put("interfaces", interfaces);
				return writeObject(map, output);
			}
			return null;
		}
	}
	
	private static final class ObjectWriter extends PLObjectOutputWriter{
		private static final Class Type = objectClass == null? (objectClass = loadClass("java.lang.Object")) : objectClass;
		
		protected ObjectWriter(){}
		
		protected Class type(){
			return Type;
		}
		
		/**
		 * Catch-all for every non-null object, which is why it closes the built-in list.
		 */
		protected boolean canHandleObject(Object object){
			if(object != null){
				return true;
			}
			return false;
		}
		
		protected boolean shouldAlias(){
			return true;
		}
		
		/**
		 * Follows writeReplace chains on Serializable objects. A replacement equal to the current
		 * object ends the chain; replacement is reassigned only after invoke returns, so any
		 * failure other than a missing method is logged and the current object is kept.
		 */
		private Object replaceObject(Object object){
			Object replacement = object;
			if(object instanceof Serializable){
				try{
					// getDeclaredMethod finds a no-argument writeReplace declared by the object's
					// own class only; one inherited from a superclass is not looked up.
					Method method = object.getClass().getDeclaredMethod("writeReplace");
					method.setAccessible(true);
					replacement = method.invoke(object);
					// A null result is kept as it is, which makes write return null.
					if(replacement != null && !replacement.equals(object)){
						replacement = replaceObject(replacement);
					}
				}catch(NoSuchMethodException te){
				}catch(Throwable t){
					PLObjectOutputWriter.Log.log(Level.FINER, t.getMessage(), t);
					PLObjectOutputWriter.Log.info("Failed to replace object " + object + ".");
				}
			}
			return replacement;
		}
		
		/**
		 * Builds an "x-object" map whose "class" entry is the written class string and whose
		 * "values" entry holds the converted state of the object after replacement.
		 */
		protected Object write(Object object, PLObjectOutput output){
			Object replaced = replaceObject(object);
			if(replaced != null){
				Class clazz = replaced.getClass();
				Map map = new LinkedHashMap();
				map.put(":", "x-object");
				map.put("class", writeObject(clazz, output));
				// Objects that are not Externalizable, whether Serializable or not, have their
				// instance fields read reflectively.
				if(replaced instanceof Externalizable){
					map.put("values", ExternalizableWriter.writeObject(replaced, output));
				}else{
					map.put("values", SerializableWriter.writeObject(replaced, output));
				}
				// Entries are converted as they are put, so the map is returned directly rather
				// than passed through writeObject; the outer writeObject may still add the "&"
				// marker.
				return map;
			}
			return replaced;
		}
	}
	
	/**
	 * Captures an Externalizable's own writeExternal output through a child PLObjectOutput.
	 */
	private static final class ExternalizableWriter{
		/**
		 * the object must implement {@link Externalizable}
		 */
		protected static Object writeObject(Object object, PLObjectOutput output){
			if(object != null){
				Externalizable externalizable = (Externalizable)object;
				// writeExternal accepts oa, so PLObjectOutput is an ObjectOutput; the child is
				// built from the current output.
				PLObjectOutput oa = new PLObjectOutput(output);
				try{
					externalizable.writeExternal(oa);
				}catch(Throwable t){
					PLObjectOutputWriter.Log.log(Level.FINER, t.getMessage(), t);
					PLObjectOutputWriter.Log.info("Failed to convert " + object.getClass() + ".");
				}
				// Reached even when writeExternal throws, since that failure is only logged.
				return oa.values();
			}
			return null;
		}
	}
	
	private static final class SerializableWriter{
		/**
		 * Collects the instance fields a class declares itself, skipping static and transient
		 * ones, and makes each accessible for reading.
		 */
		private static Collection fields(Class clazz) throws Exception{
			Field[] fields = clazz.getDeclaredFields();
			if(fields != null){
				int size = fields.length;
				Collection collection = new ArrayList(size);
				Field field;
				int modifiers;
				for(int i = 0; i < size; i++){
					field = fields[i];
					modifiers = field.getModifiers();
					if(!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)){
						field.setAccessible(true);
						collection.add(field);
					}
				}
				return collection;
			}
			return null;
		}
		
		/**
		 * Maps field names to raw values for type and then its superclasses, subclass fields
		 * first; the raw values are converted later by writeObject.
		 */
		private static Map values(Object object, Class type) throws Exception{
			Collection fields = fields(type);
			if(fields != null){
				Map map = new LinkedHashMap(fields.size());
				Iterator fi = fields.iterator();
				Field field;
				String name;
				while(fi.hasNext()){
					field = (Field)fi.next();
					name = field.getName();
					map.put(name, field.get(object));
				}
				// Recursion ends at Object, whose getSuperclass is null.
				if(type.getSuperclass() != null){
					Map supers = values(object, type.getSuperclass());
					if(supers != null){
						Iterator keys = supers.keySet().iterator();
						Object key;
						while(keys.hasNext()){
							key = keys.next();
							// A superclass field whose name is already present is dropped: with
							// Parent.x and Child.x, only Child's x is written.
							if(!map.containsKey(key)){
								map.put(key, supers.get(key));
							}
						}
					}
				}
				// A hierarchy with no instance fields at all gives null rather than an empty map.
				return map.isEmpty()? null : map;
			}
			return null;
		}
		
		protected static Object writeObject(Object object, PLObjectOutput output){
			if(object != null){
				Class clazz = object.getClass();
				try{
					// The field map goes through MapWriter, converting each value; a null map
					// reaches NullWriter, so an object without instance fields gets "" as its
					// values. Any reflection failure is logged and null is returned instead.
					return PLObjectOutputWriter.writeObject(values(object, clazz), output);
				}catch(Throwable t){
					PLObjectOutputWriter.Log.log(Level.FINER, t.getMessage(), t);
					PLObjectOutputWriter.Log.info("Failed to convert " + object.getClass() + ".");
				}
			}
			return null;
		}
	}
	
	/****************************** class ****************************/
	
	static Class loadClass(String name){
		try{
			return Class.forName(name);
		}catch(ClassNotFoundException cnf){
			// Rethrown as an Error, which the static block's catch of Exception does not
			// intercept, so a missing class aborts class initialisation.
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
	
	/****************************** cache ****************************/
	
	private static Class voidClass;
	/**
	 * Lazily filled cache of Class objects shared by the nested writers' type constants. None of
	 * these fields has an initialiser, so values assigned while the static block above runs are
	 * not reset afterwards.
	 */
	private static Class aliasClass;
	private static Class stringClass;
	private static Class mapClass;
	private static Class collectionClass;
	private static Class booleanClass;
	private static Class byteClass;
	private static Class characterClass;
	private static Class charSequenceClass;
	private static Class classClass;
	private static Class doubleClass;
	private static Class floatClass;
	private static Class integerClass;
	private static Class longClass;
	private static Class shortClass;
	private static Class byteArrayOutputStreamClass;
	private static Class fileClass;
	private static Class bigDecimalClass;
	private static Class bigIntegerClass;
	private static Class inetAddressClass;
	private static Class uriClass;
	private static Class urlClass;
	private static Class charsetClass;
	private static Class calendarClass;
	private static Class currencyClass;
	private static Class dateClass;
	private static Class localeClass;
	private static Class timeZoneClass;
	private static Class byteArrayClass;
	private static Class byteWrapperArrayClass;
	private static Class charArrayClass;
	private static Class characterArrayClass;
	private static Class objectArrayClass;
	private static Class constructorClass;
	private static Class methodClass;
	private static Class fieldClass;
	private static Class proxyClass;
	private static Class objectClass;
	
}

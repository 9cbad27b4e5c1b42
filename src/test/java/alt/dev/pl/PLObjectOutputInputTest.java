/*
 * Round-trips values through PLObjectOutput's text form and back through PLObjectInput. It checks
 * that field values, shared references and cycles, readResolve, Externalizable classes, typed
 * scalar values, reflection objects and proxies all come back equal, or as the same instance where
 * identity matters. Every round trip goes through roundTrip, so the string one side produces is
 * exactly what the other side parses.
 */
package alt.dev.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

public class PLObjectOutputInputTest {

  /**
   * Base supplies an inherited field, so the tests can check that superclass state is written and
   * read along with the subclass's own fields.
   */
  static class Base implements Serializable {
    String origin = "base";
  }

  /**
   * Plain declares no fields of its own, so only the inherited origin has to survive the round
   * trip.
   */
  static class Plain extends Base {}

  /**
   * Record holds one field of each kind the writer must handle: primitives, boxed values, strings,
   * a date, collections, arrays, and a self-typed reference used to build a cycle.
   */
  static class Record extends Base {
    int count;
    boolean active;
    char grade;
    String name;
    Date created;
    BigDecimal price;
    List items;
    Map attributes;
    double[] weights;
    String[] tags;
    Record partner;
    Set labels;
    Character initial;
    Byte level;
  }

  static class Grade implements Serializable {
    static final Grade Top = new Grade();
    String name;

    static {
      Top.name = "top";
    }

    /**
     * Any deserialized Grade named top is swapped for the shared Top constant, so callers can
     * compare grades by identity.
     */
    Object readResolve() {
      return "top".equals( name ) ? Top : this;
    }
  }

  /**
   * Set only by Loud's static initializer. It stays false unless something initializes Loud, and a
   * class literal such as Loud.class does not initialize it.
   */
  static boolean loudInitialised = false;

  static class Loud {
    static {
      loudInitialised = true;
    }
  }

  /**
   * Packet writes its fields through the ObjectOutput methods and reads them back in exactly the
   * same order. Reading in any other order would misalign every later value.
   */
  static class Packet implements Externalizable {
    int id;
    String label;
    boolean flag;
    double ratio;
    Object payload;
    byte[] data = new byte[ 3 ];
    int octet;
    int word;
    int single;

    /**
     * Externalizable instances are created through this public no-argument constructor before
     * readExternal runs.
     */
    public Packet() {}

    public void writeExternal( ObjectOutput out ) throws IOException {
      out.writeInt( id );
      out.writeUTF( label );
      out.writeBoolean( flag );
      out.writeDouble( ratio );
      out.writeObject( payload );
      out.write( data );
      // octet and word are written as a signed byte and a signed short and read back unsigned. So
      // 200 and 40000 return unchanged rather than as -56 and -25536.
      out.writeByte( octet );
      out.writeShort( word );
      out.write( single );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
      id = in.readInt();
      label = in.readUTF();
      flag = in.readBoolean();
      ratio = in.readDouble();
      payload = in.readObject();
      // The preset three-byte array decides how many bytes this read takes back, matching the
      // three written.
      in.read( data );
      octet = in.readUnsignedByte();
      word = in.readUnsignedShort();
      single = in.read();
    }
  }

  /**
   * Answer returns reply for every proxied call. It is Serializable so that a proxy built on it
   * can be written along with its handler.
   */
  static class Answer implements InvocationHandler, Serializable {
    String reply;

    public Object invoke( Object proxy, Method method, Object[] args ) {
      return reply;
    }
  }

  /**
   * Writes value to text with PLObjectOutput and parses that text straight back, so each use tests
   * both sides together.
   */
  private static Object roundTrip( Object value ) {
    return PLObjectInput.valueOf( PLObjectOutput.toString( value ) );
  }

  @Test
  public void objectGraphWithEveryFieldKindAndACycleRoundTrips() {
    Record first = new Record();
    first.origin = "first";
    first.count = 42;
    first.active = true;
    first.grade = 'A';
    first.name = "one";
    first.created = new Date( 1234567890123L );
    first.price = new BigDecimal( "19.95" );
    first.items = new ArrayList( Arrays.asList( "x", new Integer( 2 ) ) );
    first.attributes = new LinkedHashMap();
    first.attributes.put( "color", "red" );
    first.weights = new double[] { 1.5, -2.25 };
    first.tags = new String[] { "new", "sale" };
    first.labels = new LinkedHashSet( Arrays.asList( "b", "a" ) );
    first.initial = new Character( 'Q' );
    first.level = new Byte( (byte) 5 );
    Record second = new Record();
    second.name = "two";
    first.partner = second;
    // first and second refer to each other, so the writer must refer back to an object it has
    // already written instead of recursing forever.
    second.partner = first;

    Record back = (Record) roundTrip( first );

    assertEquals( "first", back.origin );
    assertEquals( 42, back.count );
    assertTrue( back.active );
    assertEquals( 'A', back.grade );
    assertEquals( "one", back.name );
    assertEquals( first.created, back.created );
    assertEquals( first.price, back.price );
    assertEquals( first.items, back.items );
    assertEquals( first.attributes, back.attributes );
    assertArrayEquals( first.weights, back.weights, 0 );
    assertArrayEquals( first.tags, back.tags );
    assertEquals( first.labels, back.labels );
    assertEquals( first.initial, back.initial );
    assertEquals( first.level, back.level );
    assertEquals( "two", back.partner.name );
    // Identity, not just equality, shows the cycle was rebuilt as two linked objects.
    assertSame( back, back.partner.partner );

    Plain plain = new Plain();
    plain.origin = "plain";
    assertEquals( "plain", ( (Plain) roundTrip( plain ) ).origin );
  }

  @Test
  public void readResolveGivesTheCanonicalInstanceForEachReference() {
    // The same constant appears twice, so both the first occurrence and the back-reference must
    // resolve to Top.
    List back = (List) roundTrip( new ArrayList( Arrays.asList( Grade.Top, Grade.Top ) ) );

    assertSame( Grade.Top, back.get( 0 ) );
    assertSame( Grade.Top, back.get( 1 ) );
  }

  @Test
  public void typedValuesReadBackAsTheirType() throws Exception {
    Object[] values = {
      new Integer( 7 ), new Long( 8L ), new Short( (short) 9 ), new Float( 1.5f ), new Double( 2.5 ), Boolean.TRUE,
      new BigInteger( "123456789012345678901234567890" ), new BigDecimal( "3.14" ), new URI( "http://example.org/a?b=c" ),
      Charset.forName( "UTF-8" ), Currency.getInstance( "EUR" ), new Date( 1234567890123L ), Locale.CANADA_FRENCH,
      TimeZone.getTimeZone( "Europe/Paris" ), Record.class, int[][].class
    };

    for ( int i = 0; i < values.length; i++ ) {
      Object back = roundTrip( values[ i ] );
      assertEquals( values[ i ], back );
      // Comparing classes as well catches a value that compares equal but comes back as a
      // different type.
      assertEquals( values[ i ].getClass(), back.getClass() );
    }

    File file = new File( "some/file.txt" ).getAbsoluteFile();
    // A File is expected back as its URI, not as a File.
    assertEquals( file.toURI(), roundTrip( file ) );
    // A typed string whose text does not parse as its type reads as null rather than throwing.
    assertNull( PLObjectInput.valueOf( "\"int:abc\"" ) );

    assertEquals( Loud.class, PLObjectInput.valueOf( "\"x-class:alt.dev.pl.PLObjectOutputInputTest$Loud\"" ) );
    // Resolving a class by name must not run its static initializer.
    assertFalse( loudInitialised );
  }

  @Test
  public void externalizableRoundTrips() {
    Packet packet = new Packet();
    packet.id = 11;
    packet.label = "label";
    packet.flag = true;
    packet.ratio = 0.75;
    packet.payload = Arrays.asList( "p", "q" );
    packet.data = new byte[] { 9, 8, 7 };
    packet.octet = 200;
    packet.word = 40000;
    packet.single = 255;

    Packet back = (Packet) roundTrip( packet );

    assertEquals( 11, back.id );
    assertEquals( "label", back.label );
    assertTrue( back.flag );
    assertEquals( 0.75, back.ratio, 0 );
    assertEquals( packet.payload, back.payload );
    assertArrayEquals( packet.data, back.data );
    assertEquals( 200, back.octet );
    assertEquals( 40000, back.word );
    assertEquals( 255, back.single );
  }

  @Test
  public void reflectionValuesAndProxiesRoundTrip() throws Exception {
    // An overloaded method with primitive and object parameters, a constructor taking an array,
    // and a declared field must each be found again from what was written.
    Object[] values = {
      String.class.getMethod( "regionMatches", boolean.class, int.class, String.class, int.class, int.class ),
      String.class.getConstructor( char[].class ),
      Record.class.getDeclaredField( "tags" )
    };

    for ( int i = 0; i < values.length; i++ )
      assertEquals( values[ i ], roundTrip( values[ i ] ) );

    Answer answer = new Answer();
    answer.reply = "answered";
    Object proxy = Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { Runnable.class }, answer );

    Object back = roundTrip( proxy );

    // The copy is an instance of a proxy class whose toString goes through the restored handler,
    // so the handler's reply shows the handler was carried across.
    assertTrue( Proxy.isProxyClass( back.getClass() ) );
    assertEquals( "answered", back.toString() );
  }

  @Test
  public void sharedObjectThatEndsAListStaysOneInstance() {
    // shared is written first as the last element of inner and then again in outer. Both positions
    // must read back as one object.
    Map shared = new LinkedHashMap();
    shared.put( "k", "v" );
    List inner = new ArrayList();
    inner.add( "x" );
    inner.add( shared );
    List outer = new ArrayList();
    outer.add( inner );
    outer.add( shared );

    List back = (List) roundTrip( outer );

    assertEquals( Arrays.asList( "x", shared ), back.get( 0 ) );
    assertSame( ( (List) back.get( 0 ) ).get( 1 ), back.get( 1 ) );

    // twice holds the same list twice, and it must also come back as a single instance.
    List twice = new ArrayList();
    twice.add( inner );
    twice.add( inner );
    back = (List) roundTrip( twice );
    assertSame( back.get( 0 ), back.get( 1 ) );
    assertEquals( inner, back.get( 0 ) );
  }
}

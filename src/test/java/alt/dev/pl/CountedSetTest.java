/*
 * Exercises CountedSet, a set that keeps a count for each element and iterates from the highest
 * count down. The test covers counting, removing one occurrence or the whole element, and bulk
 * removal and retention. It then checks that a clone and a serialized copy each keep counts
 * independent of the original.
 */
package alt.dev.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CountedSetTest {

  @Test
  public void countsIteratesByDescendingCountAndRemoves() {
    // Counts here are a=3, c=2, b=1 and d=1, so iteration puts a and then c ahead of the two
    // single-count elements.
    CountedSet set = new CountedSet( Arrays.asList( "d", "b", "a", "c", "a", "c", "a" ) );

    assertEquals( 4, set.size() );
    assertEquals( 3, set.countForObject( "a" ) );
    assertEquals( Arrays.asList( "a", "c", "b", "d" ), new ArrayList( set ) );

    // remove only lowers a count. It returns false while a is still present (3 to 2), and true
    // once b drops from 1 to 0 and leaves the set.
    assertFalse( set.remove( "a" ) );
    assertEquals( 2, set.countForObject( "a" ) );
    assertTrue( set.remove( "b" ) );
    assertFalse( set.contains( "b" ) );
    // removeEntirely drops the element whatever its count, and returns false when the element is
    // already gone.
    assertTrue( set.removeEntirely( "c" ) );
    assertFalse( set.removeEntirely( "c" ) );
    assertEquals( Arrays.asList( "a", "d" ), new ArrayList( set ) );

    assertFalse( set.remove( "absent" ) );
    assertFalse( set.removeAll( Arrays.asList( "absent" ) ) );
    assertTrue( set.retainAll( Arrays.asList( "d" ) ) );
    assertEquals( Arrays.asList( "d" ), new ArrayList( set ) );
    assertTrue( set.removeAll( Arrays.asList( "d", "absent" ) ) );
    assertTrue( set.isEmpty() );
  }

  @Test
  public void cloneAndSerializedCopyKeepTheirOwnCounts() throws Exception {
    CountedSet set = new CountedSet( Arrays.asList( "x", "x", "y" ) );

    CountedSet clone = (CountedSet) set.clone();
    // Raising y to 3 in the clone moves it ahead of x (count 2) there, while the original's y
    // stays at 1.
    clone.add( "y" );
    clone.add( "y" );
    assertEquals( 1, set.countForObject( "y" ) );
    assertEquals( Arrays.asList( "y", "x" ), new ArrayList( clone ) );

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream output = new ObjectOutputStream( bytes );
    output.writeObject( set );
    output.close();
    CountedSet copy = (CountedSet) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();

    assertEquals( 2, copy.countForObject( "x" ) );
    assertEquals( 1, copy.countForObject( "y" ) );
    assertEquals( Arrays.asList( "x", "y" ), new ArrayList( copy ) );
  }
}

/*
 * Counts how many times each distinct element has been added, storing the count as an Integer
 * value in a map while the Set view shows only the distinct keys, so size counts distinct
 * elements. The class is its own comparator: iterator sorts a snapshot of the keys by descending
 * count and breaks ties with natural order. Removal through that iterator drops an element's whole
 * count, while remove takes away one occurrence.
 */
package alt.dev.pl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A set in which each entry is counted by the number of times it has been added.
 * Iteration is ordered by descending count, then by natural order where available.
 */
public final class CountedSet extends AbstractSet implements Comparator, Cloneable, Externalizable {

  private static final long serialVersionUID = -1774651716434271420L;

  private Map _map = new HashMap();

  public CountedSet() {}

  public CountedSet( Collection collection ) {
    this();

    if ( collection != null && !collection.isEmpty() )
      addAll( collection );
  }

  private Map map() {
    return _map;
  }

  private void setMap( Map map ) {
    _map = map;
  }

  public boolean add( Object object ) {
    Map    map   = map();
    Integer value = (Integer) map.get( object );
    int    count = 0;

    if ( value != null )
      count = value.intValue();

    count++;

    // Returns true only for the first addition, when put finds no earlier count; adding x twice
    // leaves count 2 and returns true, then false.
    if ( map.put( object, new Integer( count ) ) == null )
      return true;
    else
      return false;
  }

  public boolean remove( Object object ) {
    Map    map   = map();
    Integer value = (Integer) map.get( object );
    int    count = 0;

    if ( value != null ) {
      count = value.intValue() - 1;

      if ( count <= 0 )
        map.remove( object );

      else
        map.put( object, new Integer( count ) );
    }

    // True only when the last occurrence went: count 1 becomes 0 and the key is dropped, while
    // count 3 becomes 2 and returns false.
    if ( value != null && count == 0 )
      return true;
    else
      return false;
  }

  public void clear() {
    map().clear();
  }

  public Iterator iterator() {
    // Sorts a copy of the keys, so counts changed after this call do not reorder an iteration
    // already under way.
    List list = new ArrayList( map().keySet() );
    Collections.sort( list, this );

    final Iterator iterator = list.iterator();

    return new Iterator() {
      private Object _last = null;

      public boolean hasNext() {
        return iterator.hasNext();
      }

      public Object next() {
        return _last = iterator.next();
      }

      public void remove() {
        iterator.remove();
        // Removes the snapshot entry and then the element's entire count from the map, not just
        // one occurrence.
        removeEntirely( _last );
      }
    };
  }

  public int size() {
    return map().size();
  }

  public boolean removeEntirely( Object object ) {
    if ( map().remove( object ) != null )
      return true;
    else
      return false;
  }

  public int countForObject( Object object ) {
    Integer integer = (Integer) map().get( object );
    int   count   = 0;

    if ( integer != null )
      count = integer.intValue();

    return count;
  }

  public int compare( Object obj1, Object obj2 ) {
    int count1 = countForObject( obj1 );
    int count2 = countForObject( obj2 );

    if ( count1 < count2 )
      return 1;

    else if ( count1 > count2 )
      return -1;

    else if ( obj1 instanceof Comparable ) {
      try {
        return ((Comparable) obj1).compareTo( obj2 );
      }
      catch ( Exception e ) {
        // An element that cannot be compared with the other, such as one of another type, is
        // treated as a tie.
        return 0;
      }
    }
    else
      return 0;
  }

  public Object clone() {
    try {
      CountedSet clone = (CountedSet) super.clone();
      // Gives the clone its own map copy so counting on either set leaves the other unchanged; the
      // keys themselves are shared.
      clone.setMap( (Map) ( (HashMap) map() ).clone() );

      return clone;
    }

    catch ( CloneNotSupportedException e ) {
      throw new InternalError();
    }
  }

  public void writeExternal( ObjectOutput out ) throws IOException {
     out.writeObject( map() );
  }

  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
     setMap( (Map) in.readObject() );
  }
}

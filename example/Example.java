import alt.dev.pl.PLObjectInput;
import alt.dev.pl.PLObjectOutput;

// Writes two people who point at each other as a property list, prints the
// text, reads it back and shows that the cycle is kept.
public class Example {

  static class Person {
    String name;
    int age;
    Person friend;

    Person() {}

    Person( String name, int age ) {
      this.name = name;
      this.age = age;
    }
  }

  public static void main( String[] args ) {
    Person ann = new Person( "Ann", 34 );
    Person bob = new Person( "Bob", 29 );
    ann.friend = bob;
    bob.friend = ann;

    String text = PLObjectOutput.toString( ann );
    System.out.println( text );

    Person back = (Person) PLObjectInput.valueOf( text );
    System.out.println( back.name + " " + back.age + ", " + back.friend.name + " " + back.friend.age
      + ", same instance after two references: " + ( back.friend.friend == back ) );
  }
}

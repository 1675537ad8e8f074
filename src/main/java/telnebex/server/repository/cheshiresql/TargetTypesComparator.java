package telnebex.server.repository.cheshiresql;

import java.util.Comparator;

/**
 * Comparator that compares the first array elements of the objects.
 * The second object may also be a plain String.
 */
public class TargetTypesComparator implements Comparator 
{

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object o1, Object o2) 
  {
    // o1 must be an Object[] with a String first. o2 may be such an array or a bare String key, so
    // rows can be compared against a key directly. The ordering is case-sensitive
    // String.compareTo.
    Object [] obj1 = (Object[])o1;
    String val1 = (String) obj1[0];
    String val2;
    if (o2 instanceof Object[])
    {
      Object [] obj2 = (Object[]) o2;
      val2 = (String) obj2[0];
    }
    else
    {
      // plain String key
      val2 = (String) o2;
    }
    return val1.compareTo(val2);
  }

}

/*
 * String-list type that adds no behaviour of its own; each constructor only forwards its argument
 * to TElStringList.
 */
package ObnoRix.Base;

import java.util.Collection;

public class HashTable extends TElStringList
{
  public HashTable() {}
  
  public HashTable(int InitialSize)
  {
    super(InitialSize);
  }
  
  public HashTable(Collection Source)
  {
    super(Source);
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}

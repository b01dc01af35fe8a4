/*
 * Orders name=value strings by their value part only: entries whose value contains ':' come before
 * those whose value does not, and all other pairs compare as equal.
 */
package ObnoRix.Base;

import java.util.Comparator;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

class NameServersComparer extends TObject implements Comparator
{
  // Compares the values after '=' and puts IPv6 addresses (containing ':') first
  public final int compare(Object x, Object y)
  {
    int result = 0;
    String S1 = "";
    String S2 = "";
    
    S1 = (String)x;

    // Takes everything after the first '='; a string with no '=' counts as an empty value.
    int pos = system.Pos((byte)'=', S1); if (pos != 0) { S1 = SBStrUtils.Copy(S1, pos + 1, Integer.MAX_VALUE); } else
      S1 = "";
    S2 = (String)y;

    pos = system.Pos((byte)'=', S2); if (pos != 0) { S2 = SBStrUtils.Copy(S2, pos + 1, Integer.MAX_VALUE); } else { S2 = "";
    }
    int len1 = S1 == null ? 0 : S1.length();
    
    // Two empty values are equal; when only one value is empty, the comparison still goes on to
    // the ':' check.
    if (len1 == 0)
    { int len2 = S2 == null ? 0 : S2.length();
      if (len2 == 0) {
        return 0;
      }
    }
    
    boolean IPv6inS1 = system.Pos((byte)':', S1) > 0;
    boolean IPv6inS2 = system.Pos((byte)':', S2) > 0;
    
    if (IPv6inS2 != IPv6inS1)
    {
      if (!IPv6inS1) {
        result = 1;
      } else
        result = -1;
    }
    else {
      result = 0;
    }
    
    return result;
  }
  
  public NameServersComparer() {}
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}

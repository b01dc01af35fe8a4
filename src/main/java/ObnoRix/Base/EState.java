/*
 * Holds the working state of a bzip2-style block compressor as public fields, to be read and
 * updated by the code that drives the stream.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class EState extends TObject
{
  public bz_stream strm;
  public int mode;
  public int state;
  public int avail_in_expect;
  public TSBUInt32Array arr1;
  public TSBUInt32Array arr2;
  public TSBUInt32Array ftab;
  public int origPtr;
  public TSBUInt32ArrayPointer ptr;
  public TSBByteonUInt32Array block;
  public TSBUInt16onUInt32Array mtfv;
  public TSBByteonUInt32Array zbits;
  public int workFactor;
  public int state_in_ch;
  public int state_in_len;
  public int rNToGo;
  public int rTPos;
  public int nblock;
  public int nblockMAX;
  public int numZ;
  public int state_out_pos;
  public int nInUse;
  public boolean[] inUse;
  public byte[] unseqToSeq;
  public int bsBuff;
  public int bsLive;
  public int blockCRC;
  public int combinedCRC;
  public int verbosity;
  public int blockNo;
  public int blockSize100k;
  public int nMTF;
  public int[] mtfFreq;
  public byte[] selector;
  public byte[] selectorMtf;
  public TSBByteArray[] len;
  public TSBInt32Array[] code;
  public TSBInt32Array[] rfreq;
  public int[][] len_pack;
  
  public EState()
  {
    // The constructor allocates only the fixed-size arrays; arr1, arr2, ftab, ptr, block, mtfv,
    // zbits and strm stay null, and len, code and rfreq hold 7 null entries each, so all of these
    // must be assigned before use.
    this.inUse = new boolean[257];
    this.unseqToSeq = new byte[257];
    this.mtfFreq = new int[259];
    this.selector = new byte[18003];
    this.selectorMtf = new byte[18003];
    this.len = new TSBByteArray[7];
    this.code = new TSBInt32Array[7];
    this.rfreq = new TSBInt32Array[7];
    this.len_pack = new int[259][5];
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}

/*
 * Encrypts and decrypts eight-byte blocks with a Feistel network keyed by eight 32-bit words,
 * using four byte-indexed lookup tables that Init builds from an 8x16 table of nibbles. SetKey
 * loads the key words and Init or Reset fills the tables, so both must run before any block is
 * processed. Reset also sizes the tail buffer, which Check_Tail, Convert_Data and Process_Data
 * share to carry the bytes of a partial block from one call to the next. Those streaming methods
 * hand each whole block to a routine supplied by the caller. EncryptBlock and DecryptBlock are
 * unrolled forms of the round sequence that Process_Block builds from the round helpers.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/*
  Base class for the GOST 28147-89 block cipher
*/

public class TElGOSTBase extends TObject  
{
    /**
     * Eight 32-bit round-key words, filled by int_SetKey. Rounds index them 0..7 ascending or 7..0
     * descending.
     */
    protected int [] fKey;
    /**
     * K87, K65, K43 and K21 each hold 256 entries indexed by one byte of the round input. Each
     * entry is already shifted to its byte position and rotated left by 11 bits, so F needs only
     * four lookups ORed together.
     */
    protected int [] K87;
    protected int [] K65;
    protected int [] K43;
    protected int [] K21;

    /**
     * Holds up to one block of input bytes left over between streaming calls. Reset sizes it to
     * the block size, and Check_Tail writes into it without any length check.
     */
    protected byte [] fTail;

    /**
     * Number of valid bytes at the front of fTail. Check_Tail and the streaming methods rely on it
     * being 0 or less than a block between calls.
     */
    protected int fTailLen;

    static
    {
        fpc_init_typed_consts_helper();
    }

    // Combines two S-box nibbles, shifts them into place and rotates the result left by 11 bits
    final static int calcPair(GostInitState state, byte K1, byte K2, int RotateBits)  
    {
        {
            state.value = (K1 & 0xff) << 4;
            // Both nibbles must be at most 15, or K1's bits overlap K2's and the neighbouring byte
            // after the shift.
            state.value = state.value | (K2 & 0xff);
            state.value = state.value << RotateBits;
        }
        // Example: K1=0x5, K2=0xC and RotateBits=24 give a value of 0x5C000000. Shifting left by
        // 11 drops every bit and the unsigned shift right by 21 gives 0x2E0, so the byte wraps
        // around to bits 5..12.
        return (state.value << 11) | (state.value >>> (32 - 11));
    }

    protected static void SetLength_BA(Class<? extends TElGOSTBase> self, byte [][]b, int pLen)
    {
        // A null array counts as length 0. The array is replaced only when its length differs from
        // pLen.
        if ((((b[0] != null) ? b[0].length : 0) != pLen))
            b[0] = (byte[]) system.fpc_setlength_dynarr_generic(b[ 0], new byte[pLen], false, true);

    }

    protected static void Copy_BA(Class<? extends TElGOSTBase> self, byte [] pSrc, byte [][] pDest, int pLen)
    {
        int i;
        int Ub;
        byte[][] tmpDest = new byte[1][];
        tmpDest[0] = pDest[0];
        SetLength_BA(self, tmpDest, pLen);
        pDest[0] = tmpDest[0];
        // At most min(pLen, source length) bytes are copied, and a null source copies nothing.
        Ub = (pSrc != null) ? pSrc.length : 0;
        if (pLen < (Ub))
            Ub = pLen;
        {
            int ForEndI = Ub - 1;
            i = 0;
            if (ForEndI >= i)
            {
                i--;
                do
                {
                    i++;
                    pDest[0][i] = pSrc[i];
                } while (!(i == ForEndI));
            }
        }
        // Pads the rest with zeros. Example: a 20-byte source with pLen 32 copies bytes 0..19 and
        // zeroes bytes 20..31, while a 40-byte source is cut to its first 32 bytes.
        if(pLen > Ub)
        {
            {
                int ForEndI = pLen - 1;
                i = Ub;
                if (ForEndI >= i)
                {
                    i--;
                    do
                    {
                        i++;
                        pDest[0][i] = 0;
                    } while (!(i == ForEndI));
                }
            }
        }
    }

    protected static int Buf_to_UInt(Class<? extends TElGOSTBase> self, byte [] buf, int pos)
    {
        // Reads four bytes little-endian: the bytes 01 02 03 04 at pos give 0x04030201. The caller
        // must make sure pos+3 is inside buf.
        return ((buf[pos + 1] & 0xff) << 8)
                | (buf[pos] & 0xff)
                | ((buf[pos+2] & 0xff) << 16)
                | ((buf[pos+3] & 0xff) << 24);
    }

    protected static void UInt_To_Buf(Class<? extends TElGOSTBase> self, int UInt, byte[][] buf, int Position)
    {
        // Inverse of Buf_to_UInt: the low byte goes first, so 0x04030201 is written as 01 02 03
        // 04. Writes land in the array that buf[0] points to.
        buf[0][Position] = (byte) (UInt & 0xff);
        buf[0][Position + 1] = (byte) ((UInt >>> 8) & 0xff);
        buf[0][Position + 2] = (byte) ((UInt >>> 16) & 0xff);
        buf[0][Position + 3] = (byte) ((UInt >>> 24) & 0xff);
    }

    protected static void FillArray(Class<? extends TElGOSTBase> self, byte[][] A_, byte InitByte)
    {
        int i;
        {
            // A null or empty array gives an end index of -1, so nothing is written.
            int ForEndI = ((A_[0]!=null)?A_[0].length:0)-1;
            i = 0;
            if (ForEndI >= i)
            {
                i--;
                do
                {
                    i++;
                    A_[0][i] = InitByte;
                } while (!(i == ForEndI));
            }
        }
    }

    protected static void ArrayCopy(Class<? extends TElGOSTBase> self, byte[] Source, int sourceOffset, byte[][] Target, int TargetOffset,
                                int Count)
    {
        int i;
        {
            // A Count of zero or less copies nothing. Both ranges must lie inside their arrays.
            int ForEndI = Count-1;
            i = 0;
            if (ForEndI >= i)
            {
                i--;
                do
                {
                    i++;
                    Target[0][TargetOffset + i] = Source[sourceOffset + i];
                } while (!(i == ForEndI));
            }
        }
    }

    protected final int F(int N)  
    {
        // The round function: each byte of N selects one pre-rotated table entry, and the entries
        // fill disjoint bits, so OR joins them into one substituted and rotated word.
        return K65[(N >>> 16) & 0xff] | K87[(N >>> 24) & 0xff] | K43[(N >>> 8) & 0xff] | K21[N & 0xff];
    }


    /**
     * Carries the two 32-bit halves of a block and the cipher instance whose key and tables the
     * round helpers read.
     */
    static final class GostProcessState
    {
        TElGOSTBase owner;
        int N1, N2;


    }

    public static void roundSetN1(GostProcessState state, int pKey)
    {
        // The key addition wraps modulo 2^32 through int overflow before F is applied.
        state.N1 ^= state.owner.F(state.N2 + state.owner.fKey[pKey]);
    }

    public static void roundSetN2(GostProcessState state, int pKey)
    {
        state.N2 ^= state.owner.F(state.N1 + state.owner.fKey[pKey]);
    }

    public static void roundR07(GostProcessState state)
    {
        // Eight rounds with key words 0..7 in order, alternating which half is updated, starting
        // with N2.
        roundSetN2(state, 0);
        roundSetN1(state, 1);
        roundSetN2(state, 2);
        roundSetN1(state, 3);
        roundSetN2(state, 4);
        roundSetN1(state, 5);
        roundSetN2(state, 6);
        roundSetN1(state, 7);
    }

    public static void roundR70(GostProcessState state)
    {
        // Eight rounds with key words 7..0, still starting with N2, so every round keeps the
        // alternation of the previous group.
        roundSetN2(state, 7);
        roundSetN1(state, 6);
        roundSetN2(state, 5);
        roundSetN1(state, 4);
        roundSetN2(state, 3);
        roundSetN1(state, 2);
        roundSetN2(state, 1);
        roundSetN1(state, 0);
    }


    protected final void Process_Block(byte[] InBuffer, int InOffset, byte[][] OutBuffer, int OutOffset,
                                       boolean encryption)
    {
        GostProcessState state = new GostProcessState();

        state.owner = this;

        // The first four bytes become N1 and the next four N2, both little-endian.
        state.N1 = Buf_to_UInt(state.owner.getClass(), InBuffer, InOffset);
        state.N2 = Buf_to_UInt(state.owner.getClass(), InBuffer, InOffset + 4);
        // Decryption runs keys 0..7 once and then 7..0 three times, which reverses encryption's
        // 0..7 three times and then 7..0, for 32 rounds either way.
        if (!encryption)
        {
            // Decrypt
            roundR07(state);
            roundR70(state);
            roundR70(state);
            roundR70(state);
        }
        else
        {
            // Encrypt
            roundR07(state);
            roundR07(state);
            roundR07(state);
            roundR70(state);
        }
        // Writing N2 before N1 swaps the halves, which undoes the swap left by the last round.
        UInt_To_Buf(state.owner.getClass(), state.N2, OutBuffer, OutOffset);
        UInt_To_Buf(state.owner.getClass(), state.N1, OutBuffer, OutOffset + 4);

    }

    protected final void int_Encrypt(byte[] InBuffer, int InOffset,
                                     byte[][] OutBuffer, int OutOffset)
    {

        // The halves go into one-element arrays because EncryptBlock updates them in place.
        int N1 = Buf_to_UInt(this.getClass(), InBuffer, InOffset), N2 = Buf_to_UInt(this.getClass(), InBuffer, InOffset + 4);

        int[] n1Ref = new int[1]; n1Ref[0] = N1;
        int[] n2Ref = new int[1]; n2Ref[0] = N2;

        EncryptBlock(n1Ref, n2Ref);
        N1 = n1Ref[0]; N2 = n2Ref[0];

        // EncryptBlock has already swapped the halves, so they are written back in plain N1, N2
        // order and the output matches Process_Block with encryption set.
        UInt_To_Buf(this.getClass(), N1, OutBuffer, OutOffset);
        UInt_To_Buf(this.getClass(), N2, OutBuffer, OutOffset + 4);

    }

    protected final void int_Decrypt(byte[] InBuffer, int InOffset,
                                     byte[][] OutBuffer, int OutOffset)
    {
        int N1 = Buf_to_UInt(this.getClass(), InBuffer, InOffset), N2 = Buf_to_UInt(this.getClass(), InBuffer, InOffset + 4);

        int[] n1Ref = new int[1]; n1Ref[0] = N1;
        int[] n2Ref = new int[1]; n2Ref[0] = N2;

        // Same wrapping as int_Encrypt. DecryptBlock also swaps the halves before returning.
        DecryptBlock(n1Ref, n2Ref);

        N1 = n1Ref[0]; N2 = n2Ref[0];

        UInt_To_Buf(this.getClass(), N1, OutBuffer, OutOffset);
        UInt_To_Buf(this.getClass(), N2, OutBuffer, OutOffset + 4);

    }

    protected final void int_SetKey(byte[] Key)
    {

        int I;
        I = -1;
        do {
            I++;
            // Reads eight little-endian words from bytes 0..31, so Key must hold at least 32
            // bytes. SetKey ensures this.
            fKey[I] = Buf_to_UInt(this.getClass(), Key, I * 4);
        } while (I != 7);
    }

    protected void SetKey(byte[] Key)
    {
        byte[] ptKey = new byte[0];
        ptKey = SBUtils.EmptyArray();
        {
            byte[][] keyRef = new byte[][] {ptKey };
            // Pads a shorter key with zeros or cuts a longer one to 32 bytes, so int_SetKey always
            // sees exactly 32 bytes.
            Copy_BA(this.getClass(), Key, keyRef, 32);
            ptKey = keyRef[0];
        }

        int_SetKey(ptKey);
    }

    protected byte[] GetKey()
    {
        byte[] Key = new byte[0];
        int I;
        int ptPosition;


        Key = SBUtils.EmptyArray();
        {
            byte[][] keyRef = new byte[][] {Key };
            // Gives a 32-byte array that the loop below fills with the eight key words, reversing
            // SetKey for a 32-byte key.
            SetLength_BA(this.getClass(), keyRef, 32);
            Key = keyRef[0];
        }

        ptPosition = 0;
        I = -1;
        do {
            I++;
            // The one-element wrapper refers to Key itself, so UInt_To_Buf writes straight into
            // the returned array.
            UInt_To_Buf(this.getClass(), fKey[I], new byte[][] {Key }, ptPosition);
            ptPosition += 4;
        } while (I != 7);

        return Key;
    }


    // Moves input into the tail buffer; returns true when a whole block can be processed
    protected final boolean Check_Tail(byte[] Data, int[] pDataOffset, int[] pDataLen)
    {
        boolean Result;
        int tSize;
        int ToCopy;
        Result = false;
        // Zero or negative lengths leave the tail and the offset untouched and report that no
        // block is ready.
        if (pDataLen[0] <= 0)
            return Result;

        tSize = GetBlockSize(this.getClass());
        // With an empty tail, data of at least one block stays in place for direct processing, and
        // shorter data is buffered. With a partial tail, only enough bytes to complete it are
        // taken. Example with 8-byte blocks: tail 5 and 10 bytes copies 3, leaving a full tail and
        // 7 bytes.
        if (fTailLen <= 0)
        {
            if (pDataLen[0] >= tSize)
                ToCopy = 0;
            else
                ToCopy = pDataLen[0];
        }
        else
        {
            if (pDataLen[0] + fTailLen < tSize)
                ToCopy = pDataLen[0];
            else
                ToCopy = tSize - fTailLen;
        }
        if (ToCopy > 0)
        {
            {
                int ForEndI = ToCopy - 1;
                int i = 0;
                if (ForEndI >= i)
                {
                    i--;
                    do
                    {
                        i++;
                        fTail[i + fTailLen] = Data[i + pDataOffset[0]];
                    } while (!(i == ForEndI));
                }
            }
            fTailLen += ToCopy;
            pDataOffset[0] += ToCopy;
            pDataLen[0] -= ToCopy;
        }
        // When this is true, fTailLen is either 0 or a full block, never a partial one. When it is
        // false, all input has gone into the tail and the length is 0.
        Result = (fTailLen == tSize) || (pDataLen[0] >= tSize);
        return Result;
    }

    /**
     * Scratch holder for the intermediate value that calcPair builds.
     */
    static final class GostInitState
    {
        int value;
    }

    protected final void Convert_Data(byte[] InBuffer, int InOffset, int InBufferSize,
                                      byte[][] OutBuffer, int[] pOutBufferSize, int OutOffset, boolean Encipher,
                                      TElBlockConvert_proc CipherRoutine)
    {
        int QntSteps;
        int BlockSize;
        TElBlockConvert_proc _CipherRoutine = new TElBlockConvert_proc();
        // Works on a copy of the routine. A routine with no code does nothing, and neither the
        // tail nor the output is touched.
        CipherRoutine.fpcDeepCopy(_CipherRoutine);
        if (_CipherRoutine.method.code == null)
            return;
        {
            int[] offsetRef = new int[1]; offsetRef[0] = InOffset;
            int[] sizeRef = new int[1]; sizeRef[0] = InBufferSize;
            // A false result means the bytes were only buffered, so OutBuffer and pOutBufferSize
            // keep their old values.
            if (!Check_Tail(InBuffer, offsetRef, sizeRef))
                return;
            else {
                InOffset = offsetRef[0];
                InBufferSize = sizeRef[0];
            }
        }
        BlockSize = GetBlockSize(this.getClass());
        // Counts whole blocks, including a full tail. Example: a full 8-byte tail and 7 remaining
        // bytes give (7+8)/8 = 1 step and 8 output bytes, with the 7 bytes kept for later.
        QntSteps = (InBufferSize + fTailLen) / BlockSize;
        pOutBufferSize[0] = QntSteps * BlockSize;
        SetLength_BA(this.getClass(), OutBuffer, OutOffset + pOutBufferSize[0]);
        if (fTailLen > 0)
        {
            // The completed tail is converted first so output keeps input order. Later blocks
            // start one block further on.
            _CipherRoutine.invoke(fTail, 0 , OutBuffer, OutOffset, Encipher);
            OutOffset += BlockSize;
            fTailLen = 0;
        }
        {
            int i = 0;
            while (InBufferSize >= BlockSize)
            {
                _CipherRoutine.invoke(InBuffer, InOffset, OutBuffer, OutOffset + i, Encipher);
                i += BlockSize;
                InOffset += BlockSize;
                InBufferSize -= BlockSize;
            }
        }
        // An exact multiple of the block size leaves fTailLen at 0.
        if (InBufferSize <= 0)
            return;
        // The remainder is always under one block here, because the loop above consumed every
        // whole block.
        fTailLen = InBufferSize;
        {
            int ForEndI = InBufferSize - 1;
            int i = 0;
            if (ForEndI >= i)
            {
                i--;
                do
                {
                    i++;
                    fTail[i] = InBuffer[InOffset + i];
                } while (!(i == ForEndI));
            }
        }

    }

    protected final void Process_Data(byte[] InBuffer, int InOffset, int InBufferSize, TElBlockProcess_proc CipherRoutine)
    {
        int BlockSize;
        TElBlockProcess_proc _CipherRoutine = new TElBlockProcess_proc();
        // Same buffering as Convert_Data, but each block goes to the routine as a buffer and
        // offset and no output array is produced.
        CipherRoutine.fpcDeepCopy(_CipherRoutine);
        if (_CipherRoutine.method.code == null)
            return;

        {
            int[] offsetRef = new int[1]; offsetRef[0] = InOffset;
            int[] sizeRef = new int[1]; sizeRef[0] = InBufferSize;
            if (!Check_Tail(InBuffer, offsetRef, sizeRef))
                return;
            else {
                InOffset = offsetRef[0];
                InBufferSize = sizeRef[0];
            }

        }

        {
                BlockSize = GetBlockSize(this.getClass());
                // A full tail is passed first, from offset 0 of fTail.
                if (fTailLen > 0)
                {
                    _CipherRoutine.invoke(fTail, 0);
                    fTailLen = 0;
                }
                {
                    // The loop runs once per whole block left, and not at all when there is none.
                    int ForEndI = InBufferSize / BlockSize - 1;
                    int i = 0;
                    if (ForEndI >= i)
                    {
                        i--;
                        do
                        {
                            i++;
                            _CipherRoutine.invoke(InBuffer,  InOffset);
                            InOffset += BlockSize;
                            InBufferSize -= BlockSize;
                        } while (!(i == ForEndI));
                    }
                }
                // Bytes after the last whole block move to the front of fTail for the next call.
                if (InBufferSize > 0)
                {
                    fTailLen = InBufferSize;
                    {
                        int ForEndI = InBufferSize - 1;
                        int i = 0;
                        if (ForEndI >= i)
                        {
                            i--;
                            do
                            {
                                i++;
                                fTail[i] = InBuffer[InOffset + i];
                            } while (!(i == ForEndI));
                        }
                    }
                }

        }

    }

    /**
     * Wraps a reflective call that takes no arguments and returns a boxed Integer, which invoke
     * unboxes to an int.
     */
    private static final class VirtualClassMethod extends FpcBaseProcVarType {

        public final int invoke() {
            Object ___result;
            ___result = invokeObjectFunc(new Object[] { });
            return (int)((Integer)___result);
        }

        public VirtualClassMethod(Object pobject, String pname, Class[] args) {
            super(pobject, pname, args);
        }

        public VirtualClassMethod(TMethod pp) {
            super(pp);
        }

        public VirtualClassMethod() {
        }

    }

    /**
     * This base version reports 0. GetBlockSize looks up this name on the class it is given.
     */
    protected static int GetBlockSize__fpcvirtualclassmethod__(Class<? extends TElGOSTBase> self) {
        int result = 0;


        return result;
    }

    // Calls the GetBlockSize__fpcvirtualclassmethod__ of the given class by name
    protected static int GetBlockSize(Class<? extends TElGOSTBase> self)
    {
        int result = 0;
        VirtualClassMethod blockSizeMethod;
        // The procedure object bound to self is deep-copied into blockSizeMethod, and only the
        // copy is invoked.
        blockSizeMethod = new VirtualClassMethod();new VirtualClassMethod(self,
                "GetBlockSize__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(
                blockSizeMethod);
        // invoke() makes the reflective call and unboxes the Integer it returns.
        result = blockSizeMethod.invoke();

        return result;
    }

    @Override
    public void Destroy()
    {
        super.Destroy();
    }


    public void Reset()
    {
        // Drops any buffered partial block and resizes fTail to the block size of the runtime
        // class. This must run before streaming, because Check_Tail writes into fTail.
        fTailLen = 0;
        {
            byte[][] tailRef = new byte[][] {fTail };
            SetLength_BA(this.getClass(), tailRef, GetBlockSize(this.getClass()));
            fTail = tailRef[0];
        }
        // equal first entries mean the substitution tables are not set up yet
        if (K87[1] == K87[0])
            Init(MakeSubstBlock(this.getClass(), SBGOSTCommon.SB_GOST28147_89_CryptoPro_A_ParamSet));
    }

    public void Clone(TElGOSTBase Source)
    {
        // Copies the eight key words and all 256 entries of each of the four tables. Source must
        // already have its arrays allocated.
        int I;
        I = -1;
        do {
            I++;
            fKey[I] = Source.fKey[I];
        } while (I != 7);
        I = -1;
        do {
            I++;
            K87[I] = Source.K87[I];
            K65[I] = Source.K65[I];
            K43[I] = Source.K43[I];
            K21[I] = Source.K21[I];
        } while (I != 255);
        // The tail gets its own copy, so both instances can buffer separately, and the tail length
        // is copied with it.
        fTail = SBUtils.CloneArray(Source.fTail);
        fTailLen = Source.fTailLen;
    }

    public final void Init(byte[][] K) 
    {
        
    	int P, N1, N2;
        GostInitState state = new GostInitState();
        
        // Runs P from 0 to 255. The high nibble N1 selects the entry in the odd row and the low
        // nibble N2 the entry in the even row.
        P = -1;
        do {
            P++;
            N1 = P >>> 4;
            N2 = P & 15;
            // Example: P = 0x3A gives N1 = 3 and N2 = 10, so K87[0x3A] combines K[7][3] and
            // K[6][10], placed in the top byte before the 11-bit rotation.
            K87[P] = calcPair(state, K [7] [N1], K [6] [N2], 24);
            K65[P] = calcPair(state, K [5] [N1], K [4] [N2], 16);
            K43[P] = calcPair(state, K [3] [N1], K [2] [N2], 8);
            K21[P] = calcPair(state, K [1] [N1], K [0] [N2], 0);
            
        } while (P != 255);
        
        // Reset runs after the tables are filled, so the tail is sized and emptied for the new
        // tables.
        Reset();
        
    }

    public final void EncryptBlock(int[] N1, int[] N2) 
    {
        {
            // Works on local copies and writes the halves back only at the end. Each statement
            // below is one round, reading the table entry for each byte of the half plus a key
            // word.
            int N1Buf = N1 [0];
            int N2Buf = N2 [0];


            // The addition binds tighter than >>>, so each byte index comes from the sum modulo
            // 2^32, as in F.
            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[0] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[0] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[0] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[0]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[1] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[1] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[1] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[1]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[2] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[2] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[2] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[2]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[3] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[3] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[3] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[3]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[4] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[4] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[4] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[4]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[5] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[5] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[5] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[5]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[6] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[6] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[6] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[6]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[7] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[7] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[7] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[7]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[0] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[0] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[0] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[0]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[1] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[1] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[1] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[1]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[2] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[2] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[2] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[2]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[3] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[3] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[3] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[3]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[4] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[4] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[4] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[4]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[5] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[5] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[5] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[5]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[6] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[6] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[6] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[6]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[7] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[7] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[7] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[7]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[0] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[0] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[0] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[0]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[1] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[1] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[1] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[1]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[2] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[2] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[2] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[2]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[3] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[3] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[3] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[3]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[4] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[4] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[4] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[4]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[5] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[5] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[5] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[5]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[6] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[6] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[6] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[6]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[7] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[7] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[7] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[7]))];

            // After three passes over keys 0..7, the last eight rounds use keys 7..0.
            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[7] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[7] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[7] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[7]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[6] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[6] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[6] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[6]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[5] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[5] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[5] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[5]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[4] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[4] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[4] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[4]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[3] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[3] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[3] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[3]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[2] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[2] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[2] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[2]))];

            N2Buf ^= K65[ (0xFF & (N1Buf + fKey[1] >>> 16))] | K87[ (0xFF & (N1Buf + fKey[1] >>> 24))] | K43[ (0xFF & (N1Buf + fKey[1] >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[1]))];

            N1Buf ^= K65[ (0xFF & (N2Buf + fKey[0] >>> 16))] | K87[ (0xFF & (N2Buf + fKey[0] >>> 24))] | K43[ (0xFF & (N2Buf + fKey[0] >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[0]))];

            // The halves are stored swapped, which Process_Block does by writing N2 first.
            N1[0] = N2Buf;
            N2[0] = N1Buf;
        }
    }

    public final void DecryptBlock(int[] N1, int[] N2)
    {
        {
            // Same round form as EncryptBlock with explicit brackets. Keys 0..7 are used once,
            // then 7..0 three times.
            int N1Buf = N1[0];
            int N2Buf = N2[0];


            N2Buf ^= K65[ ( ((N1Buf + fKey[0]) >>> 16) & 0xff )] | K87[ ( (N1Buf + fKey[0]) >>> 24) & 0xff ] | K43[ (0xFF & ((N1Buf + fKey[0]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[0]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[1]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[1]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[1]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[1]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[2]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[2]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[2]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[2]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[3]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[3]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[3]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[3]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[4]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[4]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[4]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[4]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[5]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[5]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[5]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[5]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[6]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[6]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[6]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[6]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[7]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[7]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[7]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[7]))];

            // The descending order starts here and repeats for the remaining 24 rounds.
            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[7]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[7]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[7]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[7]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[6]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[6]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[6]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[6]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[5]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[5]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[5]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[5]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[4]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[4]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[4]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[4]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[3]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[3]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[3]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[3]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[2]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[2]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[2]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[2]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[1]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[1]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[1]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[1]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[0]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[0]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[0]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[0]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[7]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[7]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[7]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[7]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[6]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[6]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[6]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[6]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[5]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[5]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[5]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[5]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[4]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[4]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[4]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[4]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[3]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[3]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[3]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[3]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[2]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[2]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[2]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[2]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[1]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[1]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[1]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[1]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[0]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[0]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[0]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[0]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[7]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[7]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[7]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[7]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[6]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[6]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[6]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[6]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[5]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[5]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[5]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[5]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[4]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[4]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[4]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[4]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[3]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[3]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[3]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[3]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[2]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[2]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[2]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[2]))];

            N2Buf ^= K65[ (0xFF & ((N1Buf + fKey[1]) >>> 16))] | K87[ (0xFF & ((N1Buf + fKey[1]) >>> 24))] | K43[ (0xFF & ((N1Buf + fKey[1]) >>> 8)) ] | K21[ (0xFF & (N1Buf + fKey[1]))];

            N1Buf ^= K65[ (0xFF & ((N2Buf + fKey[0]) >>> 16))] | K87[ (0xFF & ((N2Buf + fKey[0]) >>> 24))] | K43[ (0xFF & ((N2Buf + fKey[0]) >>> 8)) ] | K21[ (0xFF & (N2Buf + fKey[0]))];

            // Swapped store, as in EncryptBlock. int_Decrypt writes the halves back in this order.
            N1[0] = N2Buf;
            N2[0] = N1Buf;
        }
    }

    public TElGOSTBase()
    {
        super();
        // Allocates an 8-word key and four 256-entry tables. The key stays zero until SetKey is
        // called.
        fKey = new int[8];
        K87 = new int[256];
        K65 = new int[256];
        K43 = new int[256];
        K21 = new int[256];
        // Equal first entries make Reset load the built-in table the first time it runs.
        K87[0] = 0;
        K87[1] = 0;
    }

    public TElGOSTBase(byte[][] pK)
    {
        super();
        fKey = new int[8];
        K87 = new int[256];
        K65 = new int[256];
        K43 = new int[256];
        K21 = new int[256];
        // Init fills the tables from pK and then calls Reset, so the tail is ready without a
        // further call.
        Init(pK);
    }


    // Builds the 8x16 substitution block from 128 hex characters, two nibbles per byte
    public static byte[][] MakeSubstBlock(Class<? extends TElGOSTBase> self, String SBHex)
    {
    	
        byte[][] result = new byte[8][16];
        byte[] t = new byte[0];
        int i;
        int p, r, h, l, N;
        
        // A null string counts as length 0, so it fails this check as well.
        if (((SBHex == null) ? 0 : SBHex.length()) != 128)
        {
            throw rethrow(new EObnoRixError("Invalid size. 128 is expected "));
        }
        {
            // 64 bytes is the capacity passed to StringToBinary, and helper carries the count back
            // to N.
            N = 64;
            t = SBUtils.EmptyArray();
            {
                byte[][] tRef = new byte[][] {t };
                SetLength_BA(self, tRef, N);
                t = tRef[0];
            }
            {
                int[] helper = new int[1]; helper[0] = N;
                SBUtils.StringToBinary(SBHex, t, helper);
                N = helper[0];
            }
        }
        // Each byte fills two rows of column r. p steps through 1, 3, 5, 7 so four bytes fill one
        // column of rows 0..7, and the 64 bytes fill all 16 columns.
        p = 1;
        r = 0;
        i = -1;
        
        do {
            i++;
            h = (t[i] & 0xff) >>> 4;
            l = (t[i] & 0xff) & 0xF;
            
            result[p - 1][r] = (byte) (h & 0xff);
            result[p + 1 - 1][r] = (byte) (l & 0xff);
            
            p += 2;
            // Example: t[0] = 0x4A puts 4 in result[0][0] and 0xA in result[1][0], t[3] fills rows
            // 6 and 7, and t[4] starts column 1 at rows 0 and 1.
            if (p > 8)
                {p = 1; r++;}
                
        } while (i != 63);
        
        return result;
    }

    public static void fpc_init_typed_consts_helper()  
    {
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // declared return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}

/*
 * Parses a BER/DER byte sequence into a tree of child tags and writes the tree back out. The load
 * methods wire this object's handlers into a TElASN1Parser. The read and skip handlers advance
 * FCurrBufferIndex through either a private copy of the buffer or the input stream. HandleASN1Tag
 * turns each reported tag into a child. A definite-length constrained child parses its own content
 * with a nested load. Indefinite-length constrained children wait on FStack and receive the
 * following tags from this same parse. The save methods first measure the children with an empty
 * buffer, then write a header and the children in a second pass.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASN1ConstrainedTag extends TElASN1CustomTag
{
	/**
	 * Child tags in encoded order; AddField appends to this list and GetField indexes into it.
	 */
	protected ArrayList FList;
	/**
	 * Indefinite-length constrained tags still open during a parse, innermost last; new tags go
	 * into the last entry, or into this object when the stack is empty.
	 */
	protected ArrayList FStack;
	/**
	 * Copy of the input being parsed in buffer mode; it is emptied after each parse, so it is only
	 * valid while Parse runs.
	 */
	protected byte[] FBuffer;
	/**
	 * Parse cursor: an index into FBuffer in buffer mode, or an absolute stream position in stream
	 * mode, because LoadFromStream starts it at the stream's current position.
	 */
	protected long FCurrBufferIndex;
	/**
	 * Set by the Single loads; together with FDataProcessed and FSizeLeft it lets the read and
	 * skip handlers cut off input after the first top-level constrained tag.
	 */
	protected boolean FSingleLoad;
	protected boolean FDataProcessed;
	/**
	 * Bytes still allowed through after the first top-level tag has been handled in single mode;
	 * the read and skip handlers count it down to zero.
	 */
	protected long FSizeLeft;
	/**
	 * Set by HandleASN1TagHeader and read by HandleASN1Tag, so the header event for a tag must
	 * fire before its tag event.
	 */
	protected int FLastHeaderLen;
	protected TElStream FInputStream;
	/**
	 * Exclusive upper bound for the cursor in stream mode: start position plus Count, or the
	 * stream length when Count is zero.
	 */
	protected long FMaxStreamPos;
	/**
	 * Passed to every parser this object creates and copied into each constrained child created
	 * during a parse.
	 */
	protected int FMaxSimpleTagLength;
	/**
	 * Defaults to saStoreStream; in this class it is only read and written through its accessors.
	 */
	protected TSBASN1StreamAccess FStreamAccess;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final void ClearList()
	{
		FList.clear();
	}
	
	/**
	 * Read callback for buffer mode: copies up to Size[0] bytes from the cursor into Buffer[0] and
	 * reports in Size[0] how many were delivered.
	 */
	protected final void HandleASN1Read(TObject Sender, byte[][] Buffer, int[] Size)
	{
		// Data flows unless single mode has finished its first tag and used up FSizeLeft.
		if (( !FSingleLoad ) || ( !FDataProcessed ) || ( FSizeLeft > (long) (0) ))
		{
			// Clamps the request to what is left, e.g. buffer length 10, cursor 7, request 5 gives
			// Size 3 and a cursor of 10.
			if (Size[0] >= (FBuffer!= null ? FBuffer.length : 0) - FCurrBufferIndex)
			{
				Size[0] = (int) ((FBuffer!= null ? FBuffer.length : 0) - FCurrBufferIndex);
				SBUtils.Move(FBuffer, (int) FCurrBufferIndex, Buffer[0], 0, Size[0]);
				FCurrBufferIndex += Size[0];
			}
			else
			{
				SBUtils.Move(FBuffer, (int) FCurrBufferIndex, Buffer[0], 0, Size[0]);
				FCurrBufferIndex += Size[0];
			}
			// After the first top-level tag is done in single mode, only its remaining FSizeLeft
			// bytes may pass.
			if (FSingleLoad && FDataProcessed && FSizeLeft > (long) (0))
			{
				FSizeLeft -= Size[0];
			}
		}
		else
		{
			// Zero bytes are handed to the parser once single mode has nothing more to deliver.
			Size[0] = 0;
		}
	}
	
	/**
	 * Read callback for stream mode; it works like HandleASN1Read but reads from FInputStream and
	 * is bounded by FMaxStreamPos.
	 */
	protected final void HandleASN1ReadStream(TObject Sender, byte[][] Buffer, int[] Size)
	{
		if (( !FSingleLoad ) || ( !FDataProcessed ) || ( FSizeLeft > (long) (0) ))
		{
			// Seeks every time because nested child loads and GetByteFromStream work on the same
			// stream, so the stream position need not match this parser's cursor.
			FInputStream.SetPosition(FCurrBufferIndex);
			// E.g. FMaxStreamPos 100, cursor 95, request 16 gives a read of at most 5 bytes; the
			// stream may return fewer, and the cursor advances by the count actually read.
			Size[0] = (int) SBUtils.Min((FMaxStreamPos - FCurrBufferIndex), Size[0]);
			Size[0] = FInputStream.Read(Buffer[0], 0, Size[0]);
			FCurrBufferIndex += Size[0];
			if (FSingleLoad && FDataProcessed && FSizeLeft > (long) (0))
			{
				FSizeLeft -= Size[0];
			}
		}
		else
		{
			Size[0] = 0;
		}
	}
	
	/**
	 * Tag callback: adds each reported tag as a child of the innermost open indefinite-length tag,
	 * or of this object, and records its offset and size in the outer data.
	 */
	protected final void HandleASN1Tag(TObject Sender, short TagType, boolean TagConstrained, byte[] Tag, int TagSize, long Size, byte[] Data, int BitRest, boolean[] Valid)
	{
		byte[] NewBuf;
		byte[] Content;
		TElASN1ConstrainedTag ParentTag;
		int i;
		int stop;
		TElASN1CustomTag NewTag;
		short B1;
		
		try
		{
			NewBuf = new byte[0];
			Content = new byte[0];
			try
			{
				// A TagType of 4 closes the innermost open indefinite-length tag; in single mode,
				// closing the last one marks the first top-level tag as done.
				if (TagType == 4)
				{
					if (FStack.GetCount() > 0)
					{
						FStack.RemoveAt(FStack.GetCount() - 1);
						if (FStack.GetCount() == 0 && FSingleLoad)
						{
							FDataProcessed = true;
							FSizeLeft = 0;
						}
					}
				}
				else
				{
					// An empty stack means the tag belongs directly to this object.
					if (FStack.GetCount() <= 0)
					{
						ParentTag = this;
					}
					else
					{
						ParentTag = (TElASN1ConstrainedTag) FStack.GetItem(FStack.GetCount() - 1);
					}
					
					if (!TagConstrained)
					{
						// The limit is checked against this instance's depth, and the child gets
						// FDepth + 1.
						if (FDepth >= SBASN1Tree.G_MaxASN1TreeDepth)
						{
							throw new EElASN1Error("Max ASN.1 tree depth exceeded");
						}
						
						
						NewTag = ParentTag.GetField(ParentTag.AddField(false));
						// The cursor is already past the content here, so stepping back over the
						// content and the header gives the tag's start, e.g. cursor 10, header 2,
						// Size 5 gives offset 3 and size 7.
						NewTag.FTagOffset = FCurrBufferIndex - FLastHeaderLen - Size;
						NewTag.FTagSize = Size + FLastHeaderLen;
						NewTag.FDepth = FDepth + 1;
						// BIT STRING outside the context-specific class: account for the unused-bits byte
						if ((Tag[0] & 0xFF) == 3 && TagType != 2)
						{
							NewTag.FTagOffset -= 1;
							NewTag.FTagSize += 1;
						}
						
						// In buffer mode a nested load sees only its parent's content copy, so
						// relative offsets are shifted by the parent's start plus its header; in
						// stream mode the cursor is already absolute, so no shift is needed.
						if (ParentTag!= null && FInputStream == null)
						{
							if (!(ParentTag.GetUndefSize()))
							{
								NewTag.FTagOffset += ParentTag.FTagOffset + ParentTag.FTagHeaderSize;
							}
							else
							{
								// Children of an indefinite-length parent are parsed by this same
								// instance, not a nested load, so the base is this tag's content.
								NewTag.FTagOffset += FTagOffset + FTagHeaderSize;
							}
						}
						
						// Rebuilds the identifier byte as the tag number OR the class shifted to
						// bits 6–7 OR the constrained flag in bit 5, e.g. Tag[0] 0x10, TagType 0,
						// constrained gives 0x30.
						NewTag.SetTagId((byte) ((Tag[0] & 0xFF) | (TagType << 6) | (((TagConstrained) ? 1 : 0) << 5)));
						// With no data delivered but a nonzero size, the simple tag is bound to
						// its content range in the input stream instead of holding a copy.
						if ((Data!= null ? Data.length : 0) == 0 && Size != 0)
						{
							((TElASN1SimpleTag) NewTag).FDataSource.Init(FInputStream, ((TElASN1SimpleTag) NewTag).FTagOffset +  FLastHeaderLen, ((TElASN1SimpleTag) NewTag).FTagSize - FLastHeaderLen);
						}
						else
						{
							Content = (byte[]) system.fpc_setlength_dynarr_generic(Content, new byte[(int) (Size)], false, true);
							// For tag id 2 the stored bytes are Data in reverse, e.g. Data 01 02
							// 03 gives Content 03 02 01; an empty value becomes one zero byte.
							if ((NewTag.GetTagId() & 0xFF) == 2)
							{
								if (Size != 0)
								{
									for(i = 0, stop = (int) (Size - 1); i <= stop; i++)
									{
										Content[i] = Data[(int) (Size - 1 - i)];
									}
								}
								else
								{
									Content = (byte[]) system.fpc_setlength_dynarr_generic(Content, new byte[(1)], false, true);
									Content[0] = 0;
								}
							}
							else
							{
								SBUtils.Move(Data, 0, Content, 0, (int) Size);
							}
							if ((Tag[0] & 0xFF) == 3 && TagType != 2)
							{
								// The content grows by one byte, and the leading byte is set to
								// BitRest as the unused-bits count.
								NewBuf = (byte[]) system.fpc_setlength_dynarr_generic(NewBuf, new byte[((Content!= null ? Content.length : 0) + 1)], false, true);
								SBUtils.Move(Content, 0, NewBuf, 1, ((NewBuf!= null ? NewBuf.length : 0) - 1));
								NewBuf[0] = (byte) BitRest;
								Content = NewBuf;
							}
							
							((TElASN1SimpleTag) NewTag).GetDataSource().Init(Content);
						}
					}
					else
					{
						if (FDepth >= SBASN1Tree.G_MaxASN1TreeDepth)
						{
							throw new EElASN1Error("Max ASN.1 tree depth exceeded");
						}
						
						
						// The constrained child is added before its content is parsed, so the
						// cursor stands just past its header.
						NewTag = ParentTag.GetField(ParentTag.AddField(true));
						NewTag.FDepth = FDepth + 1;
						((TElASN1ConstrainedTag) NewTag).FMaxSimpleTagLength = FMaxSimpleTagLength;
						NewTag.SetTagId((byte) ((Tag[0] & 0xFF) | (TagType << 6) | (((TagConstrained) ? 1 : 0) << 5)));
						// Unlike the simple case, Size is not subtracted, because the content has
						// not been consumed yet.
						NewTag.FTagOffset = FCurrBufferIndex - FLastHeaderLen;
						NewTag.FTagSize = Size + FLastHeaderLen;
						NewTag.FTagHeaderSize = FLastHeaderLen;
						NewTag.FTagContentSize = Size;
						if (ParentTag!= null && FInputStream == null)
						{
							if (!(ParentTag.GetUndefSize()))
							{
								NewTag.FTagOffset += ParentTag.FTagOffset + ParentTag.FTagHeaderSize;
							}
							else
							{
								NewTag.FTagOffset += FTagOffset + FTagHeaderSize;
							}
						}
						
						// The byte just before the cursor is the last header byte, i.e. the length
						// byte, used for the indefinite-length test below.
						if (FInputStream == null)
						{
							B1 = (short) (FBuffer[(int) (FCurrBufferIndex - 1)] & 0xFF);
						}
						else
						{
							B1 = (short) (GetByteFromStream(FInputStream, FCurrBufferIndex - 1) & 0xFF);
						}
						
						// A zero size with a 0x80 length byte marks an indefinite-length tag
						if (( Size != (long) (0) ) || ( B1 != (short) 0x80 ))
						{
							// Definite length: the child parses its own content now, through a
							// nested load.
							if (FInputStream == null)
							{
								// The child parses a copy of exactly Size bytes from the cursor,
								// and the copy is then written back over the same range of
								// FBuffer.
								NewBuf = (byte[]) system.fpc_setlength_dynarr_generic(NewBuf, new byte[(int) (Size)], false, true);
								SBUtils.Move(FBuffer, (int) FCurrBufferIndex, NewBuf, 0, (int) Size);
								if (!NewTag.LoadFromBuffer(NewBuf))
									throw new EElASN1Error("Invalid ASN.1 data");
								SBUtils.Move(NewBuf, 0, FBuffer, (int) FCurrBufferIndex, (int) Size);
								// In single mode a top-level constrained tag lets exactly its Size
								// content bytes still pass through the read and skip handlers,
								// after which they yield nothing.
								if (FSingleLoad && FStack.GetCount() == 0)
								{
									FDataProcessed = true;
									FSizeLeft = Size;
								}
							}
							else
							{
								// An empty definite-length constrained tag needs no nested stream
								// load.
								if (Size > (long) (0))
								{
									if (!NewTag.LoadFromStream(FInputStream, Size))
										throw new EElASN1Error("Invalid ASN.1 data");
								}
								
								if (FSingleLoad && FStack.GetCount() == 0)
								{
									FDataProcessed = true;
									FSizeLeft = Size;
								}
							}
						}
						else
						{
							// Indefinite length: the tag is pushed so that the following tags
							// become its children, until a TagType 4 pops it.
							NewTag.FUndefSize = true;
							FStack.Add(NewTag);
						}
						
						// Valid is cleared for every constrained tag, whether it was loaded now or
						// pushed on the stack.
						Valid[0] = false;
					}
				}
			}
			finally
			{
				NewBuf = new byte[0];
				Content = new byte[0];
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Header callback; only the header length is kept, for the tag event that follows.
	 */
	protected final void HandleASN1TagHeader(TObject Sender, byte b, long TagLen, int HeaderLen, boolean UndefLen)
	{
		// Save the tag header length.
		FLastHeaderLen =  HeaderLen;
	}
	
	/**
	 * Skip callback for buffer mode: advances the cursor by Count[0], clamped to the bytes left,
	 * and reports the amount actually skipped back in Count[0].
	 */
	protected final void HandleASN1Skip(TObject Sender, long[] Count)
	{
		if (( !FSingleLoad ) || ( !FDataProcessed ) || ( FSizeLeft > (long) (0) ))
		{
			// E.g. buffer length 20, cursor 18, Count 6 gives a skip of 2.
			Count[0] = SBUtils.Min(((FBuffer!= null ? FBuffer.length : 0) - FCurrBufferIndex), Count[0]);
			FCurrBufferIndex += Count[0];
			if (FSingleLoad && FDataProcessed && FSizeLeft > (long) (0))
			{
				FSizeLeft -= Count[0];
			}
		}
		else
		{
			Count[0] = (long) (0);
		}
	}
	
	/**
	 * Skip callback for stream mode, bounded by FMaxStreamPos instead of the buffer length.
	 */
	protected final void HandleASN1SkipStream(TObject Sender, long[] Count)
	{
		if (( !FSingleLoad ) || ( !FDataProcessed ) || ( FSizeLeft > (long) (0) ))
		{
			Count[0] = SBUtils.Min((FMaxStreamPos - FCurrBufferIndex), Count[0]);
			// Moves the stream as well as the cursor, so that the two stay in step.
			FInputStream.SetPosition(Count[0] + FCurrBufferIndex);
			FCurrBufferIndex += Count[0];
			if (FSingleLoad && FDataProcessed && FSizeLeft > (long) (0))
			{
				FSizeLeft -= Count[0];
			}
		}
		else
		{
			Count[0] = (long) (0);
		}
	}
	
	public final int GetCount()
	{
		return FList.GetCount();
	}
	
	/**
	 * Writes tag, 0x80, the children and two zero bytes; on a short buffer it returns false with
	 * Size[0] set to the space needed.
	 */
	protected final boolean SaveToBufferUndefSize(byte[][] Buffer, int StartIndex, int[] Size)
	{
		boolean result;
		int Len;
		int Tmp;
		int i;
		int stop;
		byte[] TmpBuf;
		byte[][] bufRef;
		int[] sizeRef;
		
		result = false;
		TmpBuf = new byte[0];
		try
		{
			TmpBuf = SBUtils.EmptyArray();
			Len = 0;
			// Measuring pass: each child is saved with an empty buffer and size 0, and the size it
			// reports back is summed.
			for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
			{
				Tmp = 0;
				bufRef = new byte[][] { TmpBuf };
				sizeRef = new int[] { Tmp };
				((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, 0, sizeRef);
				TmpBuf = bufRef[0];
				Tmp = sizeRef[0];
				Len += Tmp;
			}
			// The four extra bytes are the two header bytes and the two trailing zeros, e.g.
			// children of 3 and 5 bytes need 12.
			if (Len + 4 <= Size[0])
			{
				Size[0] = Len + 4;
				Buffer[0][StartIndex] = (byte) (FTagId & 0xFF);
				Buffer[0][StartIndex + 1] = (byte) 0x80;
				Len = 2;
				for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
				{
					// Each child is offered only the space left after what has been written so
					// far.
					Tmp = Size[0] - Len;
					bufRef = new byte[][] { Buffer[0] };
					sizeRef = new int[] { Tmp };
					((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, StartIndex + Len, sizeRef);
					Buffer[0] = bufRef[0];
					Tmp = sizeRef[0];
					Len += Tmp;
				}
				// Len already counts the two header bytes, so the final size is Len + 2, e.g. 2 +
				// 8 + 2 = 12.
				Buffer[0][StartIndex + Len] = 0;
				Buffer[0][StartIndex + Len + 1] = 0;
				Size[0] = Len + 2;
				result = true;
			}
			else
			{
				Size[0] = Len + 4;
			}
			
		}
		finally
		{
			TmpBuf = new byte[0];
		}
		return result;
	}
	
	@Override
	protected boolean GetConstrained()
	{
		boolean result;
		result = true;
		return result;
	}
	
	/**
	 * Reads the single byte at Offset and restores the stream position afterwards, even when the
	 * read throws; an empty read raises "End of stream reached".
	 */
	protected final byte GetByteFromStream(TElStream Stream, long Offset)
	{
		byte result;
		byte[] B1;
		long Len;
		long OldPos;
		
		try
		{
			result = 0;
			OldPos = Stream.GetPosition();
			try
			{
				Stream.SetPosition(Offset);
				B1 = new byte[0];
				try
				{
					B1 = (byte[]) system.fpc_setlength_dynarr_generic(B1, new byte[(1)], false, true);
					Len = Stream.Read(B1, 0, 1);
					if (Len == (long) (0))
					{
						throw new EElASN1Error("End of stream reached");
					}
					result = B1[0];
					
				}
				finally
				{
					B1 = new byte[0];
				}
				
			}
			finally
			{
				Stream.SetPosition(OldPos);
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * True as soon as any child reports an unknown size; with no children the result is false.
	 */
	@Override
	protected boolean UnknownSize()
	{
		boolean result;
		int i;
		int stop;
		
		result = false;
		for(i = 0, stop = GetCount() - 1; i <= stop; i++)
		{
			if (GetField(i).UnknownSize())
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Size of this tag as SaveToBuffer writes it: children only when no header is written, a
	 * definite-length header, or 4 extra bytes for indefinite length.
	 */
	@Override
	protected long GetEncodedLen()
	{
		long result;
		long HLen;
		long DataLen, Tmp;
		int i;
		int stop;
		
		DataLen = (long) (0);
		for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
		{
			DataLen = DataLen + ((TElASN1CustomTag) FList.GetItem(i)).GetEncodedLen();
		}
		if (!FWriteHeader)
		{
			result = DataLen;
		}
		else if (!FUndefSize)
		{
			// HLen counts the length byte plus one byte per 8 bits of DataLen above 127, e.g.
			// DataLen 300 gives HLen 3 and a result of 304; DataLen 100 gives 102.
			HLen = (long) (1);
			if (DataLen > (long) (127))
			{
				Tmp = DataLen;
				while (Tmp > (long) (0))
				{
					Tmp = Tmp >>> 8;
					HLen++;
				}
			}
			result = DataLen + HLen + 1;
		}
		else
		{
			result = DataLen + 4;
		}
		
		return result;
	}
	
	/**
	 * Starts with empty child and stack lists.
	 */
	public TElASN1ConstrainedTag()
	{
		super();
		FList = new ArrayList();
		FStack = new ArrayList();
		FStreamAccess = TSBASN1StreamAccess.saStoreStream;
	}
	
	/**
	 * Clears the children and then frees both lists before the base cleanup.
	 */
	@Override
	public void Destroy()
	{
		Object[] listRef;
		Object[] stackRef;
		
		ClearList();
		listRef = new Object[] { FList };
		SBUtils.FreeAndNil(listRef);
		FList = (ArrayList) listRef[0];
		stackRef = new Object[] { FStack };
		SBUtils.FreeAndNil(stackRef);
		FStack = (ArrayList) stackRef[0];
		super.Destroy();
	}
	
	/**
	 * Parses a whole buffer into children; returns false for an oversized buffer or when the
	 * parser throws, and otherwise true.
	 */
	@Override
	public boolean LoadFromBuffer(byte[] Buffer)
	{
		boolean result;
		TElASN1Parser ASN1Parser;
		
		try
		{
			result = false;
			// Inputs longer than G_MaxASN1BufferLength are refused before any parsing.
			if ((Buffer!= null ? Buffer.length : 0) > SBASN1Tree.G_MaxASN1BufferLength)
			{
				return result;
			}
			
			
			// Full load: the single-mode cutoff in the read and skip handlers stays inactive.
			FSingleLoad = false;
			FDataProcessed = false;
			ASN1Parser = new TElASN1Parser();
			try
			{
				FInputStream = null;
				// Handlers are bound by name and parameter types, so renaming a handler or
				// changing its signature breaks this wiring.
				ASN1Parser.SetOnRead(new TSBASN1ReadEvent(this, "HandleASN1Read", new Class[] { TObject.class, Class.forName("[[B"), Class.forName("[I") }));
				ASN1Parser.SetOnTag(new TSBASN1TagEvent(this, "HandleASN1Tag", new Class[] { TObject.class, short.class, boolean.class, Class.forName("[B"), int.class, long.class, Class.forName("[B"), int.class, Class.forName("[Z") }));
				ASN1Parser.SetOnTagHeader(new TSBASN1TagHeaderEvent(this, "HandleASN1TagHeader", new Class[] { TObject.class, byte.class, long.class, int.class, boolean.class }));
				ASN1Parser.SetOnSkip(new TSBASN1SkipEvent(this, "HandleASN1Skip", new Class[] { TObject.class, Class.forName("[J") }));
				ASN1Parser.SetRaiseOnEOC(true);
				ASN1Parser.SetMaxSimpleTagLength(FMaxSimpleTagLength);
				// The callbacks read from FBuffer, so the input is copied there and the parser's
				// data limit is set to its length.
				FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(Buffer!= null ? Buffer.length : 0)], false, true);
				SBUtils.Move(Buffer, 0, FBuffer, 0, Buffer!= null ? Buffer.length : 0);
				ASN1Parser.SetMaxDataLength(Buffer!= null ? Buffer.length : 0);
				FCurrBufferIndex = (long) (0);
				try
				{
					// Any parser exception becomes a false result; children added before the
					// failure stay in the list.
					ASN1Parser.Parse();
					result = true;
				}
				catch (Throwable E)
				{
					result = false;
				}
				FBuffer = new byte[0];
			}
			finally
			{
				ASN1Parser.Free();
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Like LoadFromBuffer, but in single mode; returns the number of bytes consumed, or -1 on an
	 * oversized buffer or a parse error.
	 */
	public final int LoadFromBufferSingle(byte[] Buffer)
	{
		int result;
		TElASN1Parser ASN1Parser;
		
		try
		{
			result = -1;
			if ((Buffer!= null ? Buffer.length : 0) > SBASN1Tree.G_MaxASN1BufferLength)
			{
				return result;
			}
			
			
			FSingleLoad = true;
			FDataProcessed = false;
			FInputStream = null;
			ASN1Parser = new TElASN1Parser();
			try
			{
				ASN1Parser.SetOnRead(new TSBASN1ReadEvent(this, "HandleASN1Read", new Class[] { TObject.class, Class.forName("[[B"), Class.forName("[I") }));
				ASN1Parser.SetOnTag(new TSBASN1TagEvent(this, "HandleASN1Tag", new Class[] { TObject.class, short.class, boolean.class, Class.forName("[B"), int.class, long.class, Class.forName("[B"), int.class, Class.forName("[Z") }));
				ASN1Parser.SetOnTagHeader(new TSBASN1TagHeaderEvent(this, "HandleASN1TagHeader", new Class[] { TObject.class, byte.class, long.class, int.class, boolean.class }));
				ASN1Parser.SetOnSkip(new TSBASN1SkipEvent(this, "HandleASN1Skip", new Class[] { TObject.class, Class.forName("[J") }));
				ASN1Parser.SetRaiseOnEOC(true);
				ASN1Parser.SetMaxSimpleTagLength(FMaxSimpleTagLength);
				FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(Buffer!= null ? Buffer.length : 0)], false, true);
				SBUtils.Move(Buffer, 0, FBuffer, 0, Buffer!= null ? Buffer.length : 0);
				ASN1Parser.SetMaxDataLength(Buffer!= null ? Buffer.length : 0);
				FCurrBufferIndex = (long) (0);
				try
				{
					ASN1Parser.Parse();
					// The cursor at the end of parsing is the count of bytes consumed, including
					// those let through by FSizeLeft after the first top-level constrained tag.
					result = (int) FCurrBufferIndex;
				}
				catch (Throwable E)
				{
					result = -1;
				}
				FBuffer = new byte[0];
			}
			finally
			{
				ASN1Parser.Free();
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Parses Count bytes from StartIndex through a temporary copy; the returned count is relative
	 * to StartIndex.
	 */
	public final int LoadFromBufferSingle(byte[] Buffer, int StartIndex, int Count)
	{
		int result;
		byte[] TmpBuf;
		
		result = -1;
		if (SBASN1Tree.G_MaxASN1BufferLength < Count)
		{
			return result;
		}
		
		
		TmpBuf = new byte[0];
		try
		{
			TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(Count)], false, true);
			SBUtils.Move(Buffer, StartIndex, TmpBuf, 0, Count);
			result = LoadFromBufferSingle(TmpBuf);
		}
		finally
		{
			TmpBuf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Serializes this tag into Buffer[0] at StartIndex; if Size[0] is too small it returns false
	 * and sets Size[0] to the bytes needed, so a caller can size a buffer and retry.
	 */
	@Override
	public boolean SaveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		boolean result;
		int Len;
		int Tmp;
		int HLen;
		int i;
		int stop;
		byte[] TmpBuf;
		byte[][] bufRef;
		int[] sizeRef;
		
		result = false;
		TmpBuf = new byte[0];
		try
		{
			TmpBuf = SBUtils.EmptyArray();
			// Without a header, the output is just the children back to back.
			if (!FWriteHeader)
			{
				Len = 0;
				for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
				{
					Tmp = 0;
					bufRef = new byte[][] { TmpBuf };
					sizeRef = new int[] { Tmp };
					((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, 0, sizeRef);
					TmpBuf = bufRef[0];
					Tmp = sizeRef[0];
					Len += Tmp;
				}
				if (Size[0] >= Len)
				{
					Len = 0;
					for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
					{
						Tmp = Size[0] - Len;
						bufRef = new byte[][] { Buffer[0] };
						sizeRef = new int[] { Tmp };
						((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, StartIndex + Len, sizeRef);
						Buffer[0] = bufRef[0];
						Tmp = sizeRef[0];
						Len += Tmp;
					}
					Size[0] = Len;
					result = true;
				}
				else
				{
					Size[0] = Len;
				}
				
			}
			else if (FUndefSize)
			{
				// Indefinite length is handled by SaveToBufferUndefSize through the same
				// by-reference protocol.
				bufRef = new byte[][] { Buffer[0] };
				sizeRef = new int[] { Size[0] };
				result = SaveToBufferUndefSize(bufRef, StartIndex, sizeRef);
				Buffer[0] = bufRef[0];
				Size[0] = sizeRef[0];
			}
			else
			{
				// Measuring pass, as in the other branches.
				Len = 0;
				for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
				{
					Tmp = 0;
					bufRef = new byte[][] { TmpBuf };
					sizeRef = new int[] { Tmp };
					((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, 0, sizeRef);
					TmpBuf = bufRef[0];
					Tmp = sizeRef[0];
					Len += Tmp;
				}
				// Same length-of-length rule as GetEncodedLen.
				HLen = 1;
				if (Len > 127)
				{
					Tmp = Len;
					while (Tmp > 0)
					{
						Tmp = Tmp>>> 8;
						HLen++;
					}
				}
				// E.g. Len 300 with HLen 3 writes the tag, 0x82, 0x01, 0x2C, and the children
				// start at offset 4.
				if (Len + HLen + 1 <= Size[0])
				{
					Buffer[0][StartIndex] = (byte) (FTagId & 0xFF);
					if (Len > 127)
					{
						// Long form: 0x80 plus the number of length bytes, then the length
						// big-endian in positions 2..HLen.
						Buffer[0][StartIndex + 1] = (byte) (((128 + HLen) - 1) & 0xFF);
						for(i = 2, stop = HLen; i <= stop; i++)
						{
							Buffer[0][StartIndex + i] = (byte) (Len >>> (8 * (HLen - i)));
						}
					}
					else
					{
						Buffer[0][StartIndex + 1] = (byte) (Len & 0xFF);
					}
					
					Len = HLen + 1;
					for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
					{
						Tmp = Size[0] - Len;
						bufRef = new byte[][] { Buffer[0] };
						sizeRef = new int[] { Tmp };
						((TElASN1CustomTag) FList.GetItem(i)).SaveToBuffer(bufRef, StartIndex + Len, sizeRef);
						Buffer[0] = bufRef[0];
						Tmp = sizeRef[0];
						Len += Tmp;
					}
					Size[0] = Len;
					result = true;
				}
				else
				{
					// Too small: report the full size needed.
					Size[0] = Len + HLen + 1;
				}
				
			}
			
		}
		finally
		{
			TmpBuf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Adapts the TSBInteger size holder to the int-array form and copies the resulting size back.
	 */
	@Override
	public boolean SaveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean result;
		int Tmp;
		byte[][] bufRef;
		int[] sizeRef;
		
		Tmp = Size.Value;
		bufRef = new byte[][] { Buffer };
		sizeRef = new int[] { Tmp };
		result = SaveToBuffer(bufRef, StartIndex, sizeRef);
		Buffer = bufRef[0];
		Tmp = sizeRef[0];
		Size.Value = Tmp;
		return result;
	}
	
	/**
	 * Concatenates the content of all children into Buffer[0]; it fails without touching Size[0]
	 * if any child is constrained.
	 */
	public final boolean SaveContentToBuffer(byte[][] Buffer, int[] Size)
	{
		boolean result;
		int Ptr, Needed, ChunkSize;
		int i;
		int stop;
		
		result = false;
		Needed = 0;
		for(i = 0, stop = GetCount() - 1; i <= stop; i++)
		{
			// Children are cast to TElASN1SimpleTag below, so a constrained child stops the method
			// here.
			if (GetField(i).GetIsConstrained())
			{
				return result;
			}
			
			Needed += (((TElASN1SimpleTag) GetField(i)).GetContent() != null ? ((TElASN1SimpleTag) GetField(i)).GetContent().length : 0);
		}
		// A short buffer leaves Buffer untouched, and Size[0] still reports the total needed; with
		// no children, Needed is 0 and the result is true.
		if (Size[0] >= Needed)
		{
			Ptr = 0;
			for(i = 0, stop = GetCount() - 1; i <= stop; i++)
			{
				ChunkSize = ( ((TElASN1SimpleTag) GetField(i)).GetContent() != null ? ((TElASN1SimpleTag) GetField(i)).GetContent().length : 0 );
				SBUtils.Move(((TElASN1SimpleTag) GetField(i)).GetContent(), 0, Buffer[0], Ptr, ChunkSize);
				Ptr += ChunkSize;
			}
			result = true;
		}
		Size[0] = Needed;
		return result;
	}
	
	/**
	 * Parses from Stream's current position; Count limits the bytes read, and 0 means up to the
	 * stream's end; returns false when the parser throws.
	 */
	@Override
	public boolean LoadFromStream(TElStream Stream, long Count)
	{
		boolean result;
		TElASN1Parser ASN1Parser;
		
		try
		{
			result = false;
			FSingleLoad = false;
			FDataProcessed = false;
			ASN1Parser = new TElASN1Parser();
			try
			{
				FInputStream = Stream;
				ASN1Parser.SetOnRead(new TSBASN1ReadEvent(this, "HandleASN1ReadStream", new Class[] { TObject.class, Class.forName("[[B"), Class.forName("[I") }));
				ASN1Parser.SetOnTag(new TSBASN1TagEvent(this, "HandleASN1Tag", new Class[] { TObject.class, short.class, boolean.class, Class.forName("[B"), int.class, long.class, Class.forName("[B"), int.class, Class.forName("[Z") }));
				ASN1Parser.SetOnTagHeader(new TSBASN1TagHeaderEvent(this, "HandleASN1TagHeader", new Class[] { TObject.class, byte.class, long.class, int.class, boolean.class }));
				ASN1Parser.SetOnSkip(new TSBASN1SkipEvent(this, "HandleASN1SkipStream", new Class[] { TObject.class, Class.forName("[J") }));
				ASN1Parser.SetRaiseOnEOC(true);
				ASN1Parser.SetMaxSimpleTagLength(FMaxSimpleTagLength);
				// The stream position becomes the absolute cursor, which is why tag offsets are
				// not shifted in stream mode.
				FCurrBufferIndex = FInputStream.GetPosition();
				// E.g. position 40 and Count 60 bound reads at 100; with Count 0 the bound is the
				// stream length, which is also passed as the data limit.
				if (Count != (long) (0))
				{
					FMaxStreamPos = Count + FCurrBufferIndex;
					ASN1Parser.SetMaxDataLength(Count);
				}
				else
				{
					FMaxStreamPos = FInputStream.GetLength();
					ASN1Parser.SetMaxDataLength(FMaxStreamPos);
				}
				try
				{
					ASN1Parser.Parse();
					result = true;
				}
				catch (Throwable E)
				{
					result = false;
				}
			}
			finally
			{
				ASN1Parser.Free();
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Stream counterpart of LoadFromBufferSingle; it returns only success, and the consumed length
	 * can be read from the stream position the parse leaves behind.
	 */
	public final boolean LoadFromStreamSingle(TElStream Stream, long Count) throws ClassNotFoundException
	{
		boolean result;
		TElASN1Parser ASN1Parser;
		
		result = false;
		FSingleLoad = true;
		FDataProcessed = false;
		ASN1Parser = new TElASN1Parser();
		try
		{
			FInputStream = Stream;
			ASN1Parser.SetOnRead(new TSBASN1ReadEvent(this, "HandleASN1ReadStream", new Class[] { TObject.class, Class.forName("[[B"), Class.forName("[I") }));
			ASN1Parser.SetOnTag(new TSBASN1TagEvent(this, "HandleASN1Tag", new Class[] { TObject.class, short.class, boolean.class, Class.forName("[B"), int.class, long.class, Class.forName("[B"), int.class, Class.forName("[Z") }));
			ASN1Parser.SetOnTagHeader(new TSBASN1TagHeaderEvent(this, "HandleASN1TagHeader", new Class[] { TObject.class, byte.class, long.class, int.class, boolean.class }));
			ASN1Parser.SetOnSkip(new TSBASN1SkipEvent(this, "HandleASN1SkipStream", new Class[] { TObject.class, Class.forName("[J") }));
			ASN1Parser.SetRaiseOnEOC(true);
			ASN1Parser.SetMaxSimpleTagLength(FMaxSimpleTagLength);
			FCurrBufferIndex = FInputStream.GetPosition();
			if (Count != (long) (0))
			{
				FMaxStreamPos = Count + FCurrBufferIndex;
				ASN1Parser.SetMaxDataLength(Count);
			}
			else
			{
				FMaxStreamPos = FInputStream.GetLength();
				ASN1Parser.SetMaxDataLength(FMaxStreamPos);
			}
			try
			{
				ASN1Parser.Parse();
				result = true;
			}
			catch (Throwable E)
			{
				result = false;
			}
		}
		finally
		{
			ASN1Parser.Free();
		}
		return result;
	}
	
	/**
	 * Writes the tag and its children to Stream; the header length comes from the children's
	 * encoded lengths, so no buffer is built.
	 */
	@Override
	public void SaveToStream(TElStream Stream)
	{
		byte[] HeaderBuf;
		int i;
		int stop;
		boolean UseUndefSize;
		long ChildrenLen;
		
		HeaderBuf = new byte[0];
		try
		{
			UseUndefSize = FUndefSize;
			// A child of unknown size forces indefinite-length encoding for this tag, because no
			// definite length can be computed.
			if (!UnknownSize())
			{
				ChildrenLen = (long) (0);
				for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
				{
					ChildrenLen = ChildrenLen + ((TElASN1CustomTag) FList.GetItem(i)).GetEncodedLen();
				}
			}
			else
			{
				UseUndefSize = true;
				ChildrenLen = (long) (0);
			}
			if (FWriteHeader)
			{
				if (!UseUndefSize)
				{
					HeaderBuf = ComposeHeader(ChildrenLen);
				}
				else
				{
					HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(2)], false, true);
					HeaderBuf[0] = (byte) (GetTagId() & 0xFF);
					HeaderBuf[1] = (byte) 0x80;
				}
				Stream.Write(HeaderBuf, 0, HeaderBuf!= null ? HeaderBuf.length : 0);
			}
			for(i = 0, stop = FList.GetCount() - 1; i <= stop; i++)
			{
				((TElASN1CustomTag) FList.GetItem(i)).SaveToStream(Stream);
			}
			// Indefinite length is closed with two zero bytes after the children.
			if (FWriteHeader && UseUndefSize)
			{
				HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(2)], false, true);
				HeaderBuf[0] = 0;
				HeaderBuf[1] = 0;
				Stream.Write(HeaderBuf, 0, 2);
			}
			
		}
		finally
		{
			HeaderBuf = new byte[0];
		}
	}
	
	/**
	 * Creates an empty simple or constrained child, appends it and returns its index.
	 */
	public final int AddField(boolean Constrained)
	{
		int result;
		TElASN1CustomTag Tag;
		
		if (!Constrained)
		{
			Tag = new TElASN1SimpleTag();
		}
		else
		{
			Tag = new TElASN1ConstrainedTag();
		}
		
		result = FList.Add(Tag);
		return result;
	}
	
	/**
	 * Returns false for an index out of range instead of throwing.
	 */
	public final boolean RemoveField(int Index)
	{
		boolean result;
		
		if (FList.GetCount() <= Index || Index < 0)
		{
			result = false;
		}
		else
		{
			FList.RemoveAt(Index);
			result = true;
		}
		
		
		return result;
	}
	
	/**
	 * Returns null for an index out of range; the tag callback relies on it directly after
	 * AddField, where the index is always valid.
	 */
	public final TElASN1CustomTag GetField(int Index)
	{
		TElASN1CustomTag result;
		
		if (FList.GetCount() <= Index || Index < 0)
		{
			result = null;
		}
		else
		{
			result = (TElASN1CustomTag) FList.GetItem(Index);
		}
		
		
		return result;
	}
	
	/**
	 * Also empties the parse stack, so no open indefinite-length tag carries over into a later
	 * parse.
	 */
	public final void Clear()
	{
		ClearList();
		FStack.clear();
	}
	
	public int GetMaxSimpleTagLength()
	{
		return FMaxSimpleTagLength;
	}
	
	/**
	 * Takes effect on later loads; children already created keep the value they were given.
	 */
	public void SetMaxSimpleTagLength(int value)
	{
		FMaxSimpleTagLength = value;
	}
	
	public TSBASN1StreamAccess GetStreamAccess()
	{
		return FStreamAccess;
	}
	
	public void SetStreamAccess(TSBASN1StreamAccess value)
	{
		FStreamAccess = value;
	}
	
	/**
	 * Empty; it is called once from the static initializer.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}

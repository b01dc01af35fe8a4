package ObnoRix.Base;

// field type of EState
public class TSBUInt16onUInt32Array
{
}

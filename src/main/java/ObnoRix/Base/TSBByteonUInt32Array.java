package ObnoRix.Base;

// field type of EState
public class TSBByteonUInt32Array
{
}

package ObnoRix.Base;

// field type of EState
public class TSBUInt32Array
{
}

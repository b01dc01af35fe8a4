package ObnoRix.Base;

// field type of EState
public class TSBByteArray
{
}

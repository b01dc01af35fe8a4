package ObnoRix.Base;

// field type of EState
public class TSBInt32Array
{
}

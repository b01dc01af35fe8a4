package ObnoRix.Base;

// field type of EState
public class bz_stream
{
}

package ObnoRix.Base;

/**
 * Registers charsets beyond the built-in ones; this build has none.
 */
public final class SBChSConvCharsets
{
    public static void Initialize()
    {
    }
}

package ObnoRix.Base;

/**
 * Base of the registered charsets. Aliases is comma-separated, canonical name first.
 */
public abstract class TPlCharset implements IPlCharset
{
    final String FCategory;
    final String FDescription;
    final String FAliases;

    protected TPlCharset(String Category, String Description, String Aliases)
    {
        FCategory = Category;
        FDescription = Description;
        FAliases = Aliases;
    }
}

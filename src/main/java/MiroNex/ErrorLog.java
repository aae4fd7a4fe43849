package MiroNex;

/**
 * The one log that loaders report their errors to; messages go to System.out.
 */
final class ErrorLog
{
    private static ErrorLog instance;

    private ErrorLog()
    {
    }

    static ErrorLog getInstance()
    {
        if(instance == null)
        {
            instance = new ErrorLog();
        }
        return instance;
    }

    public void log(String message)
    {
        System.out.println(message);
    }
}

// Stand-in for the suite's library (com.valtarex.lib): thrown when an object cannot be built.
package com.valtarex.lib.exceptions;

public class ExceptionConstructorFailed extends Exception
{
    public ExceptionConstructorFailed(String message)
    {
        super(message);
    }

    public ExceptionConstructorFailed(Throwable cause)
    {
        super(cause);
    }
}

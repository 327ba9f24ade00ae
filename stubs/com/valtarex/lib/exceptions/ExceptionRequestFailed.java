// Stand-in for the suite's library (com.valtarex.lib): thrown when a request cannot be carried out.
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed(String message)
    {
        super(message);
    }
}

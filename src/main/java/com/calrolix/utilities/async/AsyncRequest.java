package com.calrolix.utilities.async;

/** A unit of work run by the AsyncRequestThread. */
public interface AsyncRequest
{
    /**
     * Declared to throw any Exception, so whatever runs it must catch broadly.
     */
    void execute() throws Exception;
}

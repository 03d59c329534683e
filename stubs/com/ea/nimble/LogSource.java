package com.ea.nimble;

/**
 * Stand-in for EA Nimble core's log source: names the component that a log line comes from.
 */
public interface LogSource
{
    String getLogSourceTitle();
}

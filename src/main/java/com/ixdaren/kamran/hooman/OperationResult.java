package com.ixdaren.kamran.hooman;

/**
 * The outcome of an OperationTask that succeeded: where the item's audio file is cached.
 */
public class OperationResult
{
    final String path;

    OperationResult(String path)
    {
        this.path = path;
    }
}

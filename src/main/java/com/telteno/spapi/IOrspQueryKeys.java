package com.telteno.spapi;

/**
 * Interface for key queries.
 *
 */
public interface IOrspQueryKeys
{
}

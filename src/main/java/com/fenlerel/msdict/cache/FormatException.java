/*
 * Thrown by BlockReader when a block cannot be obtained.
 */
package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.ReadException;

public  class FormatException extends ReadException
{
}

/*
 * Checked exception with no message or fields of its own.
 */
package com.torvemex.afplib;

public class TestFailedException extends Exception
{
}

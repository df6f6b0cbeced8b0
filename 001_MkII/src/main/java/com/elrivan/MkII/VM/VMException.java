/*
 * Unchecked exception carrying an integer error code and an optional detail value.
 */
package com.elrivan.MkII.VM;

public class VMException extends RuntimeException
{
	public int errorCode;
	public int detail;

	public VMException (int pErrorCode)
	{
		super ();
		errorCode = pErrorCode;
	}

	public VMException (int pErrorCode, int pDetail)
	{
		super ();
		errorCode = pErrorCode;
		detail = pDetail;
	}
}

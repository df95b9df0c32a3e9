/*
 * File entry of a RequestForm: a stream plus an optional name and content type. The name defaults
 * to "nofilename" when none is set.
 */
package com.torvemex.form;

import java.io.InputStream;

final class FilePart 
{
	public InputStream stream;
	public String contentType;
	public String fileName;
		
	public FilePart(InputStream is)
	{
		stream = is;
		fileName = null;
		contentType = null;
	}
	
	public final String getFileName()
	{
		return fileName != null ? fileName : "nofilename";
	}

}

package com.torvemex.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

final class MultipartEntity extends AbstractHttpEntity
{
	public void addTextPart(String key, String value)
	{
	}

	public void addFilePart(String key, String fileName, InputStream stream, String contentType, boolean isLast)
	{
	}

	public void addFilePart(String key, String fileName, InputStream stream, boolean isLast)
	{
	}

	public boolean isRepeatable()
	{
		return false;
	}

	public long getContentLength()
	{
		return -1;
	}

	public InputStream getContent() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public void writeTo(OutputStream out) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public boolean isStreaming()
	{
		return false;
	}
}

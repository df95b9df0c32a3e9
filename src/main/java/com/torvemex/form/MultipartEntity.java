/*
 * Builds a multipart/form-data request body for Apache HttpClient in a byte buffer. Each add call
 * writes a boundary line, the part's headers, a blank line and the content. Any read of the length
 * or the content first writes the closing boundary and seals the buffer. Because the whole body
 * stays in memory, it can be read or written any number of times.
 */
package com.torvemex.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body, built in memory from text and file parts in the order they are
 * added. The closing boundary follows the part added with isLast, or else the last part, once the
 * body is read; no part can be added after it.
 */
final class MultipartEntity extends AbstractHttpEntity
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String boundary;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private boolean closed = false;

	public MultipartEntity()
	{
		// A random UUID with its dashes removed makes it unlikely that the boundary text occurs
		// inside file content.
		boundary = "----afplib" + UUID.randomUUID().toString().replace("-", "");
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public final void addTextPart(String key, String value)
	{
		begin("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
		write(value.getBytes(UTF8));
		write("\r\n".getBytes(UTF8));
	}

	/**
	 * Copies the stream into the body and closes it.
	 */
	public final void addFilePart(String key, String fileName, InputStream is, String contentType, boolean isLast)
	{
		begin("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Transfer-Encoding: binary\r\n");
		try
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1)
				body.write(buffer, 0, read);
			is.close();
		}
		catch (IOException e)
		{
			// A read error becomes an unchecked exception naming the part's key; by then the
			// part's headers are already in the body.
			throw new IllegalStateException("file part " + key + " could not be read", e);
		}
		write("\r\n".getBytes(UTF8));
		if (isLast)
			finish();
	}

	public final void addFilePart(String key, String fileName, InputStream is, boolean isLast)
	{
		addFilePart(key, fileName, is, "application/octet-stream", isLast);
	}

	private void begin(String headers)
	{
		if (closed)
			throw new IllegalStateException("the multipart body is already closed");
		// Each part opens with "--" and the boundary, then its headers, then the empty line that
		// ends them.
		write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(UTF8));
	}

	private void write(byte[] bytes)
	{
		body.write(bytes, 0, bytes.length);
	}

	private void finish()
	{
		// The guard means repeated reads of the length or the content add the closing line only
		// once.
		if (!closed)
		{
			write(("--" + boundary + "--\r\n").getBytes(UTF8));
			closed = true;
		}
	}

	@Override
	public boolean isRepeatable()
	{
		return true;
	}

	@Override
	public long getContentLength()
	{
		// Sealing here makes the reported length include the closing boundary, and any add after
		// it throws.
		finish();
		return body.size();
	}

	@Override
	public InputStream getContent()
	{
		finish();
		return new ByteArrayInputStream(body.toByteArray());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		finish();
		body.writeTo(outstream);
	}

	@Override
	public boolean isStreaming()
	{
		return false;
	}
}

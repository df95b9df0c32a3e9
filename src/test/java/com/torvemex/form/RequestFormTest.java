package com.torvemex.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class RequestFormTest {
	@Test
	public void withoutFileIsUrlEncoded() throws Exception
	{
		RequestForm form = new RequestForm("title", "News 9");
		HttpEntity entity = form.toEntity();
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", entity.getContentType().getValue());
		assertEquals("title=News+9", EntityUtils.toString(entity));
	}

	@Test
	public void withFileIsMultipart() throws Exception
	{
		RequestForm form = new RequestForm("appId", "dobitv");
		form.addFile("fingerprint", new ByteArrayInputStream(new byte[] {0, 1, (byte) 0xff}));
		HttpEntity entity = form.toEntity();
		assertTrue(entity instanceof MultipartEntity);
		String type = entity.getContentType().getValue();
		assertTrue(type.startsWith("multipart/form-data; boundary="));
		String boundary = type.substring(type.indexOf('=') + 1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		String body = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		assertEquals(out.size(), entity.getContentLength());
		assertEquals("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"appId\"\r\n\r\n"
				+ "dobitv\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"fingerprint\"; filename=\"nofilename\"\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\n"
				+ "\u0000\u0001\u00ff\r\n"
				+ "--" + boundary + "--\r\n", body);
	}
}

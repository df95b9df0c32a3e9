/*
 * Collects form fields and file streams and turns them into an Apache HttpClient request body.
 * When at least one file is present, toEntity builds a MultipartEntity: text params come first,
 * then files, then multi-valued fields. Without files it builds a UTF-8 UrlEncodedFormEntity from
 * all text pairs. Entries live in ConcurrentHashMaps, so their order in the output follows map
 * iteration order, not insertion order.
 */
package com.torvemex.form;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class RequestForm
{
	/**
	 * Single-valued text fields; a later addParam with the same name replaces the value.
	 */
	protected ConcurrentHashMap params;
	protected ConcurrentHashMap files;
	/**
	 * Each key may map to several values, and each value becomes its own name=value pair.
	 */
	protected ConcurrentHashMap multiValues;

	private static String charset = "UTF-8";

	public RequestForm()
	{
		initMaps();
	}
	
	public RequestForm(String key,String value)
	{
		initMaps();
		addParam(key, value);
	}

	private void initMaps(){
		params = new ConcurrentHashMap();
		files = new ConcurrentHashMap<String,FilePart>();
		multiValues = new ConcurrentHashMap<String,ArrayList<String>>();
	}
	/**
	 * Emits params first, then one pair per value of each multi-valued key.
	 */
	private List toNameValuePairs()
	{
		List result = new LinkedList();
		
		Set<Entry<String, String>> set = params.entrySet();
		Iterator<Entry<String, String>> iter =set.iterator();
		while(iter.hasNext())
		{
			Entry<String, String> entry = iter.next();
			NameValuePair p = new BasicNameValuePair(entry.getKey(), entry.getValue());
			result.add( p );			
		}	
		
		Set<Entry<String, ArrayList<String>>> mset = multiValues.entrySet();
		Iterator<Entry<String, ArrayList<String>>> miter =mset.iterator();
		
		while(miter.hasNext())
		{
			Entry<String, ArrayList<String>> entry = miter.next();
			ArrayList<String> values = entry.getValue();
			for(int i=0;i< values.size();i++)
			{
				NameValuePair p = new BasicNameValuePair(entry.getKey(), values.get(i));
				result.add( p );			
			}
		}
		
		return result;
	}

	public final HttpEntity toEntity()
	{
		HttpEntity result = null;
		
		// The presence of any file alone decides between multipart and URL-encoded output.
		if (!files.isEmpty())
		{
			MultipartEntity multipartEntity = new MultipartEntity();
			result = multipartEntity;
			
			Set<Entry<String, String>> set = params.entrySet();
			Iterator<Entry<String, String>> iter =set.iterator();
			while(iter.hasNext())
			{
				Entry<String, String> entry = iter.next();
			
				multipartEntity.addTextPart(entry.getKey(), entry.getValue() );
			}	

			// Index of the last file entry, counting entries whose stream is null. With three
			// files, the one reached third gets isLastFilePart = true.
			int fileCount = files.entrySet().size()-1;
			int currCount = 0;
			
			Set<Entry<String,FilePart>> fileSet = files.entrySet();
			Iterator<Entry<String,FilePart>> iterFiles =fileSet.iterator();

			while(iterFiles.hasNext())
			{
				Entry<String,FilePart> entry = iterFiles.next();
				
				FilePart part = entry.getValue();
				if (part.stream != null)
				{
					boolean isLastFilePart = false;
					if ( currCount== fileCount ) isLastFilePart = true;

					// Without a content type, the overload that takes no type is used.
					if ( part.contentType != null)
						multipartEntity.addFilePart(entry.getKey(), part.getFileName(), part.stream, part.contentType, isLastFilePart);
					else
						multipartEntity.addFilePart(entry.getKey(), part.getFileName(), part.stream, isLastFilePart);
					
				}
				// Counts every entry, not only those that were added, so the last-part flag
				// follows the entry's position.
				currCount++;
			}	
			
			Set<Entry<String, ArrayList<String>>> mset = multiValues.entrySet();
			Iterator<Entry<String, ArrayList<String>>> miter =mset.iterator();
			
			while(miter.hasNext())
			{
				Entry<String, ArrayList<String>> entry = miter.next();
				ArrayList<String> values = entry.getValue();
				for(int i=0;i< values.size();i++)
					multipartEntity.addTextPart(entry.getKey(), values.get(i));
				
			}
		}
		else
		{
			try {
				result = new UrlEncodedFormEntity(this.toNameValuePairs(), charset);
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public final void addFile(String key, InputStream is)
	{
		// A null key or stream is silently ignored, and a repeated key replaces the earlier file.
		if (key != null && is != null)
			files.put(key, new FilePart(is));
	}
	
	public final void addParam(String name, String value)
	{
		// Null names or values are dropped; ConcurrentHashMap would reject them anyway.
		if (name != null && value != null)
			params.put(name, value);
	}
    
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		Set<Entry<String, String>> set = params.entrySet();
		Iterator<Entry<String, String>> iter =set.iterator();
		
		while(iter.hasNext())
		{
			Entry<String, String> entry = iter.next();
			
			if (sb.length() > 0) sb.append("&");
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}

		Set<Entry<String,FilePart>> fileSet = files.entrySet();
		Iterator<Entry<String,FilePart>> fileIter =fileSet.iterator();
		
		while(fileIter.hasNext())
		{
			Entry<String,FilePart> entry = fileIter.next();
			
			if (sb.length() > 0) sb.append("&");
			sb.append(entry.getKey()).append("=").append("FILE");
		}
		
		Set<Entry<String, ArrayList<String>>> mset = multiValues.entrySet();
		Iterator<Entry<String, ArrayList<String>>> miter =mset.iterator();
		
        while(miter.hasNext()){
        	// The separator is added before each multi-valued key, so a key with an empty value
        	// list still leaves a trailing "&".
        	if( sb.length() > 0 ) sb.append("&");
        	
        	Entry<String, ArrayList<String>> entry = miter.next();
        	ArrayList<String> values = entry.getValue();
        	for(int i = 0; i < values.size(); i++){
        		if(i != 0) sb.append("&");
    			
        		sb.append(entry.getKey()).append("=").append(values.get(i));
        	}
        	
        }
		
		return sb.toString();
	}
}

package com.torvemex.form;

import org.json.JSONObject;

/**
 * Receives a server's JSON answer, on the thread its sender delivers answers to.
 */
public abstract class JsonCallback
{
	public abstract void onResponse(JSONObject obj);
}

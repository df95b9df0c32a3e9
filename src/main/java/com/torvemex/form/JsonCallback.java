package com.torvemex.form;

import org.json.JSONObject;

public abstract class JsonCallback
{
	public abstract void onResponse(JSONObject obj);
}

/*
 * Gson target for the login and logout replies: message, redirect and user.
 */
package com.torvemex.dobitv.client;

public class LoginResponse {
	public String message;
	public String redirect;	
	public User user;
}

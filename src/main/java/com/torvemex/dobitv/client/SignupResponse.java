/*
 * Gson target for the signup reply: a success flag, a message and the user.
 */
package com.torvemex.dobitv.client;

public class SignupResponse {
	public Boolean success;
	public String message;
	public User user;
}

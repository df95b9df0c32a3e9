/*
 * Account data returned in the login and signup replies, including a token.
 */
package com.torvemex.dobitv.client;

public class User {
	public String id;
	public String email;
	public String name;
	public String token;
}

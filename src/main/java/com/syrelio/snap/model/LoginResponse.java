/*
 * Gson model of a login reply whose Result holds the user's id, name, email, contact, session
 * token and a pin-change flag.
 */
package com.syrelio.snap.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse
{
	@SerializedName("Result")
	private LoginResponseResult result;
	
	public LoginResponseResult getResult()
	{
		return result;
	}

	public static class LoginResponseResult
	{
		/**
		 * Fields missing from the JSON keep Java defaults: 0 for id, false for shouldChangePin and
		 * null for the strings.
		 */
		@SerializedName("Id")
		private long id;
		@SerializedName("Name")
		private String name;
		@SerializedName("Email")
		private String email;
		@SerializedName("Contact")
		private String contact;
		@SerializedName("SessionToken")
		private String sessionToken;
		@SerializedName("ShouldChangePin")
		private boolean shouldChangePin;
		
		public long getId()
		{
			return id;
		}
		public String getName()
		{
			return name;
		}
		public String getEmail()
		{
			return email;
		}
		public String getContact()
		{
			return contact;
		}
		public String getSessionToken()
		{
			return sessionToken;
		}
		public boolean isShouldChangePin()
		{
			return shouldChangePin;
		}
		
	}
}

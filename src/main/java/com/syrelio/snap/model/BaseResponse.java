/*
 * Shared base for Gson-parsed server replies, mapping the Status and Errors JSON fields and
 * joining the errors into one message.
 */
package com.syrelio.snap.model;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse
{
	@SerializedName("Status")
	private String status;
	@SerializedName("Errors")
	private String[] errors;
	
	public String getErrorString()
	{
		String errorString = null;
		
		// Null or empty errors give null; errors a and b give "a\nb", with no trailing newline.
		if (errors != null && errors.length > 0)
		{
			StringBuilder sb = new StringBuilder();
			int size = errors.length;
			int i = 0;
			for (String s : errors)
			{
				sb.append(s);
				i ++;
				if (i < size)
				{
					sb.append("\n");
				}
			}
			errorString = sb.toString();
		}
		
		return errorString;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String[] getErrors()
	{
		return errors;
	}
}

/*
 * Gson model of a reply whose Result object carries an Information string, which getInformation
 * reads through to.
 */
package com.syrelio.snap.model;

import com.google.gson.annotations.SerializedName;

public class InformationResponse extends BaseResponse
{
	@SerializedName("Result")
	private Result result;
	
	public Result getResult()
	{
		return result;
	}

	public String getInformation()
	{
		// Null when the reply had no Result.
		return result == null ? null : result.getInformation();
	}
	
	public static class Result
	{
		@SerializedName("Information")
		private String information;

		public String getInformation()
		{
			return information;
		}
	}
}

/*
 * Shows one instruction screen made of an image and a text, both given as resource ids.
 * newInstance stores the ids in the fragment arguments, and onCreateView reads them back to fill
 * the inflated layout.
 */
package com.syrelio.snap.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.snap.R;

public class InstructionFragment extends Fragment {

	private static int mImageResId;
	private static int mTextResId;
	
	public static InstructionFragment newInstance(int imageId, int textId)
	{
		InstructionFragment f = new InstructionFragment();
		
		Bundle args = new Bundle();
		args.putInt("image", imageId);
		args.putInt("text", textId);
		// The system keeps fragment arguments when it recreates the fragment, so the ids are
		// passed here rather than through fields.
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflator.inflate(R.layout.fragment_instruction, null);
		
		ImageView imageView = (ImageView)v.findViewById(R.id.instruction_image);
		imageView.setImageResource(getArguments().getInt("image"));
		TextView tvText = (TextView)v.findViewById(R.id.instruction_text);
		tvText.setText(getString(getArguments().getInt("text")));
		
		return v;
	}
}

/*
 * Shows one photo from a file path. newInstance puts the path in the fragment arguments.
 * onCreateView reads it back, has Utils decode the image for the screen width with its orientation
 * corrected, and puts the bitmap in the layout's image view.
 */
package com.syrelio.snap.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrelio.snap.R;
import com.syrelio.snap.helper.Utils;

public class PhotoFragment extends Fragment {

	public static PhotoFragment newInstance(String imgPath)
	{
		PhotoFragment p = new PhotoFragment();
		
		Bundle args = new Bundle();
		args.putString("img_path", imgPath);
		p.setArguments(args);
		
		return p;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflator.inflate(R.layout.activity_photo_detail, null);
		String imgPath = getArguments().getString("img_path");
		Log.d("SNAP", imgPath);
		DisplayMetrics display_meteric = Utils.getDisplayMetrics(getActivity());
		// The screen width in pixels is passed to the decoder as the required width.
		int reqWidth = display_meteric.widthPixels;
		Bitmap bMap =  Utils.decodeBitmapWithRightOrientation(imgPath,
				reqWidth);
		
		ImageView iv = (ImageView) view.findViewById(R.id.image_detail);
		iv.setImageBitmap(bMap);
		
		return view;
	}
}

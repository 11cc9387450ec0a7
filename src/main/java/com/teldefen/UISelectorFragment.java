/*
 * Lets the user pick one of four UI layouts and shows a preview of the choice. onCreateView wires
 * the four radio buttons and the confirm button to onClick, sets prefUILayout to 1 and draws the
 * first preview. A radio click unchecks the other three buttons, stores its number 1 to 4 in
 * prefUILayout and redraws the preview with createSampleBitmap. The confirm button opens
 * TeldeFenActivity with the hosting activity's path extras and closes the host. Every click ends
 * by saving preferences through FPService.savePrefs.
 */
package com.teldefen;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.teldefen.direct.R;

public class UISelectorFragment extends Fragment implements View.OnClickListener {
	public ImageView sampleImage;

	/**
	 * Draws a mock list row: the canvas is screen-wide and twice the folder icon's height, with
	 * the icon offset by half its height so hint text fits above and below. Sizes scale with
	 * density, e.g. at density 2 the hint text is 32 px and the row text 40 px.
	 */
	private Bitmap createSampleBitmap() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float dpratio = getResources().getDisplayMetrics().density;
		int viewWidth = displaymetrics.widthPixels;
		int fontoffset = 18;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), IconResolver.resolve(R.drawable.playfolder));
		int bmphalf = bmp.getHeight() / 2;
		Bitmap renderBMP = Bitmap.createBitmap(viewWidth, bmp.getHeight() * 2, Bitmap.Config.ARGB_8888);
		Canvas tCanvas = new Canvas(renderBMP);
		Paint textPaint = new Paint();
		Paint rectPaint = new Paint();
		float textsize = dpratio * 16;
		textPaint.setColor(Color.rgb(0xDD, 0xDD, 0x44));
		rectPaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textsize);
		Paint rowPaint = new Paint();
		rowPaint.setTypeface(Typeface.DEFAULT_BOLD);
		rowPaint.setAntiAlias(true);
		// Only layout 3 gets a light rectangle behind the row.
		if (Prefs.getInt("prefUILayout") == 3)
			tCanvas.drawRect(fontoffset + 10, bmphalf + 20, viewWidth - (fontoffset + 10), bmphalf + bmp.getHeight() - 20, rectPaint);
		tCanvas.drawBitmap(bmp, fontoffset, bmphalf, null);
		rowPaint.setColor(Color.rgb(0xAA, 0xAA, 0xAA));
		rowPaint.setTextSize(20 * dpratio);
		String s;
		s = getResources().getString(R.string.splash_songartist);
		tCanvas.drawText(s, bmp.getHeight() + 32, bmphalf + bmphalf - 9, rowPaint);
		s = getResources().getString(R.string.splash_songtitle);
		tCanvas.drawText(s, bmp.getHeight() + 32, bmphalf + bmphalf + 15 * dpratio + 9, rowPaint);
		tCanvas.drawLine(8, bmphalf - 20, viewWidth - 8, bmphalf - 20, rowPaint);
		tCanvas.drawLine(viewWidth - 8, bmphalf + bmp.getHeight() + 20, 8, bmphalf + bmp.getHeight() + 20, rowPaint);
		// Stroke is 2 dp; each vertical line ends in a dot and links a hint to the row: one from
		// above the row down to its middle, one from the row down to the touch hints below.
		textPaint.setStrokeWidth(1 * dpratio * 2);
		tCanvas.drawLine(bmp.getHeight() * 2 + fontoffset * 3, bmphalf - 18 * 2, bmp.getHeight() * 2 + fontoffset * 3, bmphalf + bmphalf + 18, textPaint);
		tCanvas.drawCircle(bmp.getHeight() * 2 + fontoffset * 3, bmphalf + bmphalf + 18, 5 * dpratio, textPaint);
		tCanvas.drawLine(bmphalf + 14, bmphalf + bmphalf + (dpratio * fontoffset) / 2, bmphalf + 14, bmphalf + bmp.getHeight(), textPaint);
		tCanvas.drawCircle(bmphalf + 14, bmphalf + bmphalf + (dpratio * fontoffset) / 2, 5 * dpratio, textPaint);
		s = getResources().getString(R.string.splash_touchtoplay);
		tCanvas.drawText(s, bmphalf, bmphalf + bmp.getHeight() + 1 * textsize, textPaint);
		s = getResources().getString(R.string.splash_touchtogoinsidefolder);
		tCanvas.drawText(s, bmp.getHeight(), fontoffset * 3, textPaint);
		s = getResources().getString(R.string.splash_longtouchtorestart);
		tCanvas.drawText(s, bmphalf, bmphalf + bmp.getHeight() + (dpratio * fontoffset) + 1 * textsize, textPaint);
		return renderBMP;
	}

	/**
	 * Looks the button up inside the clicked view's parent, so all four radio buttons must sit
	 * within that parent or findViewById finds nothing.
	 */
	void uncheckRadioButton(View v, int id) {
		View parent = (View) v.getParent();
		RadioButton button = parent.findViewById(id);
		button.setChecked(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.radioButton: {
				uncheckRadioButton(v, R.id.radioButton2);
				uncheckRadioButton(v, R.id.radioButton3);
				uncheckRadioButton(v, R.id.radioButton4);
				Prefs.setInt("prefUILayout", 1);
				sampleImage.setImageBitmap(createSampleBitmap());
			}
			break;
			case R.id.radioButton2: {
				uncheckRadioButton(v, R.id.radioButton);
				uncheckRadioButton(v, R.id.radioButton3);
				uncheckRadioButton(v, R.id.radioButton4);
				Prefs.setInt("prefUILayout", 2);
				sampleImage.setImageBitmap(createSampleBitmap());
			}
			break;
			case R.id.radioButton3: {
				uncheckRadioButton(v, R.id.radioButton);
				uncheckRadioButton(v, R.id.radioButton2);
				uncheckRadioButton(v, R.id.radioButton4);
				Prefs.setInt("prefUILayout", 3);
				sampleImage.setImageBitmap(createSampleBitmap());
			}
			break;
			case R.id.radioButton4: {
				uncheckRadioButton(v, R.id.radioButton);
				uncheckRadioButton(v, R.id.radioButton2);
				uncheckRadioButton(v, R.id.radioButton3);
				Prefs.setInt("prefUILayout", 4);
				sampleImage.setImageBitmap(createSampleBitmap());
			}
			break;
			// Forwards the path extras StartActivity put on the selector's intent, so an opened
			// file still reaches the player screen.
			case R.id.uiselectedbutton: {
				Intent i;
				i = new Intent(v.getContext(), TeldeFenActivity.class);
				Intent inIntent = getActivity().getIntent();
				i.putExtra("updatePath", inIntent.getStringExtra("updatePath"));
				i.putExtra("updateFullPath", inIntent.getStringExtra("updateFullPath"));
				startActivityForResult(i, 0);
				getActivity().finish();
				break;
			}
			default: {
				break;
			}
		}
		// Runs after every click, the confirm button included, so the chosen prefUILayout is
		// saved.
		FPService.savePrefs(v.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_uiselector, container, false);
		Button b = view.findViewById(R.id.uiselectedbutton);
		b.setOnClickListener(this);
		// Stored choice and preview start at layout 1 until another button is clicked; a stored 0
		// is what makes StartActivity open this selector.
		Prefs.setInt("prefUILayout", 1);
		sampleImage = view.findViewById(R.id.imageUISample);
		sampleImage.setImageBitmap(createSampleBitmap());
		RadioButton rb = view.findViewById(R.id.radioButton);
		rb.setOnClickListener(this);
		rb = view.findViewById(R.id.radioButton2);
		rb.setOnClickListener(this);
		rb = view.findViewById(R.id.radioButton3);
		rb.setOnClickListener(this);
		rb = view.findViewById(R.id.radioButton4);
		rb.setOnClickListener(this);
		return view;
	}
}

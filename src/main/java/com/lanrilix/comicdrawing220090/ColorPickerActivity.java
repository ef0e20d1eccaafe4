package com.lanrilix.comicdrawing220090;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks the pen's colour from a row of swatches and its stroke width from a bar. OK returns them
 * as the int extras "color" and "stroke_width"; Back returns no result.
 */
public class ColorPickerActivity extends Activity {
	/** The colours offered to the pen and to texts. */
	private static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, Color.rgb(255, 136, 0),
			Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);

		final LinearLayout swatches = findViewById(R.id.swatches);
		final SeekBar size = findViewById(R.id.size);
		showSwatches(swatches, Color.BLACK);
		size.setProgress(5);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("color", (Integer) swatches.getTag());
				result.putExtra("stroke_width", size.getProgress());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * Fills row with one solid swatch a colour; the picked one is marked with a tick and its
	 * colour kept as the row's tag. A click on a swatch picks it.
	 */
	static void showSwatches(final LinearLayout row, int picked) {
		row.removeAllViews();
		row.setTag(picked);
		for (final int color : COLORS) {
			TextView swatch = new TextView(row.getContext());
			swatch.setBackgroundColor(color);
			swatch.setGravity(Gravity.CENTER);
			swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) < 384 ? Color.WHITE : Color.BLACK);
			swatch.setText(color == picked ? "✓" : "");
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSwatches(row, color);
				}
			});
			row.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
}

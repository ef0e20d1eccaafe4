package com.lanrilix.comicdrawing220090;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Edits a text to place on the board, with its colour and size. It opens with the extras of the
 * last result, "text", "textColor" and "textSize", and OK returns them the same way.
 */
public class EditTextActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text);

		final EditText text = findViewById(R.id.text_edit);
		final LinearLayout swatches = findViewById(R.id.swatches);
		final SeekBar size = findViewById(R.id.size);
		Intent last = getIntent();
		text.setText(last.getStringExtra("text"));
		ColorPickerActivity.showSwatches(swatches, last.getIntExtra("textColor", Color.BLACK));
		size.setProgress(last.getIntExtra("textSize", 30));

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("text", text.getText().toString());
				result.putExtra("textColor", (Integer) swatches.getTag());
				result.putExtra("textSize", size.getProgress());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}

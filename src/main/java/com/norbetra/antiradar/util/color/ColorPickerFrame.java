/*
 * Binds the color picker layout to a ColorPickerView. init hands the observer, starting color and
 * shape to the view and sets up three seek bars. Each bar writes its progress into one field of
 * the view (lightness, saturation or alpha), then rebuilds the view's shader and redraws it. init
 * must run before any bar is moved, since the listeners use pickerView.
 */
package com.norbetra.antiradar.util.color;

import android.view.View;
import android.widget.SeekBar;

import com.norbetra.antiradar.R;

public class ColorPickerFrame {

    ColorPickerView pickerView;
    SeekBar intensitySeekBar, graySeekBar, transparentSeekBar;


    public void init(View frameView, ColorPickerDialog.OnColorChangedObserver colorChangedObserver, int currentColor, int colorShape) {
        pickerView = frameView.findViewById(R.id.color_picker_view);
        pickerView.initWithSize(frameView.getContext(), colorChangedObserver, currentColor, colorShape);

        intensitySeekBar = frameView.findViewById(R.id.color_picker_intensity);
        // Progress is set before the listener is attached, so this starting 50 does not pass
        // through onProgressChanged into pickerView.lightness; the same holds for the other two
        // bars.
        intensitySeekBar.setProgress(50);
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pickerView.lightness = progress;
                pickerView.updateShader();
                pickerView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        graySeekBar = frameView.findViewById(R.id.color_picker_gray);
        graySeekBar.setProgress(0);
        graySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pickerView.saturation = progress;
                pickerView.updateShader();
                pickerView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        transparentSeekBar = frameView.findViewById(R.id.color_picker_transparent);
        // ~0xFFFFFF equals 0xFF000000, so only the alpha byte is kept, and & 0xFF undoes the sign
        // extension of >> 24. For 0x80FF0000, 0x80 is 128, and 128 / 255 * 100 is 50.2, which
        // truncates to 50.
        int transparentProgress = (int) ((((~0xFFFFFF & currentColor) >> 24) & 0xFF) / 255.0f * 100);
        transparentSeekBar.setProgress(transparentProgress);
        transparentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pickerView.alpha = progress;
                pickerView.updateShader();
                pickerView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Redraws once after setup so the view draws with the state that initWithSize gave it.
        pickerView.invalidate();

    }
}

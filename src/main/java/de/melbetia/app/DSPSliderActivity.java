/*
 * Activity whose only work is showing the dsp_slider_activity layout.
 */
package de.melbetia.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DSPSliderActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dsp_slider_activity);
    }
}

// Stand-in for Google Places' place-search screen: name, latitude and longitude fields and a done button answering that place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlaceAutocompleteActivity extends Activity {

    public EditText nameField, latitudeField, longitudeField;
    public Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        nameField = field(screen, "Place name", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitudeField = field(screen, "Latitude", number);
        longitudeField = field(screen, "Longitude", number);
        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The place comes straight from the typed name and coordinates, unlike Google's
                // screen, which looks places up and lists suggestions. The answer carries no
                // status extra.
                setResult(RESULT_OK, new Intent().putExtra("name", nameField.getText().toString())
                        .putExtra("latitude", Double.parseDouble(latitudeField.getText().toString()))
                        .putExtra("longitude", Double.parseDouble(longitudeField.getText().toString())));
                finish();
            }
        });
        screen.addView(doneButton);
        setContentView(screen);
    }

    private EditText field(LinearLayout screen, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        screen.addView(field);
        return field;
    }
}

/*
 * Lets the user choose a password length and character classes, shows a freshly generated password
 * with a strength rating, and returns it to the host activity on OK. onCreateDialog reads the
 * length range and initial checkbox states from the arguments, wires the seek bar and checkboxes
 * to refreshPassword, and builds the dialog. refreshPassword feeds the options to PasswordOptions,
 * displays the result and rates it through normalizeLength and updateStrength. onStart rewires the
 * neutral button so it regenerates without closing the dialog.
 */
package com.lanlaro.lite.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.activities.AppConfig;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.PasswordOptions;

public class PasswordGenerateDialog extends DialogFragment
{
	private TextView passwordText;
	private CheckBox upperCaseBox, lowerCaseBox, symbolBox, digitBox;
	private int editTextId;


   private TextView lengthLabel, strengthLabel;
   private SeekBar lengthSeekBar;
   /**
    * These defaults are replaced in onCreateDialog by the arguments, where a missing key yields 0;
    * currentLength keeps the last generated length for the rating.
    */
   private int minLength=1, maxLength=10, actualLength=5, currentLength=0;
   private LinearLayout strengthBar = null;
   private PasswordOptions generator = null;
   private String passwordCache = null, passwordHint = null, passwordLabel = null, passwordPrefix = null, passwordSuffix = null, passwordSeed = null;

	private void onPasswordConfirmed()
	{
	    // the host activity receives the generated password
	    ((AppConfig) getActivity()).onPasswordGenerated(editTextId, passwordText.getText().toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		//first, obtain call parameters
	    Bundle args = getArguments();
	    editTextId = args.getInt("idEditText");
	    this.maxLength = args.getInt("long_passw_max");
	    this.minLength = args.getInt("long_passw_min");
	    this.actualLength = args.getInt("long_passw_act");

	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = this.getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.passwords_generate, null);
	    upperCaseBox = (CheckBox) view.findViewById(R.id.check_AZMA);
	    lowerCaseBox = (CheckBox) view.findViewById(R.id.check_AZMI);
	    symbolBox = (CheckBox) view.findViewById(R.id.check_SIM);
	    digitBox = (CheckBox) view.findViewById(R.id.check_09);
	    passwordText = (TextView) view.findViewById(R.id.text_gen_pass);
	    strengthBar = (LinearLayout) view.findViewById(R.id.layaout_gen_pass);
	    upperCaseBox.setChecked(args.getBoolean("v_c_azma"));
	    lowerCaseBox.setChecked(args.getBoolean("v_c_azmi"));
	    symbolBox.setChecked(args.getBoolean("v_c_simb"));
	    digitBox.setChecked(args.getBoolean("v_c_09"));
	    strengthLabel= (TextView) view.findViewById(R.id.calidad_password);

	    passwordText.setSingleLine(true);

	    lengthLabel = (TextView) view.findViewById(R.id.text_long_texto);

	    lengthSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);
	    // use this to obtain range
	    lengthSeekBar.setMax(maxLength - minLength);
	    lengthSeekBar.setProgress(actualLength - minLength);
	    // This shows the raw progress, but the refreshPassword call just below rewrites it with
	    // minLength plus progress.
	    lengthLabel.setText(AppUtils.getStringByName(this.getActivity(), "password_length", "string") + ": " + lengthSeekBar.getProgress());

	    // The generator and every view must exist before this first refresh, or refreshPassword
	    // dereferences null.
	    generator = new PasswordOptions();
	    refreshPassword();

	    // The listener is attached after setProgress, so the initial position does not regenerate
	    // a second time; every later move does.
	    lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar)
	        {

	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar)
	        {

	        }

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	        {
	            refreshPassword();
	        }
	    });
	    this.upperCaseBox.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
				{
	                refreshPassword();
	            }
	        });
	    this.lowerCaseBox.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
				{
	                refreshPassword();
	            }
	        });
	    this.symbolBox.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
				{
	                refreshPassword();
	            }
	        });
	    this.digitBox.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
				{
	                refreshPassword();
	            }
	        });
	    builder.setView(view)
	        .setTitle(R.string.generate_password_button)
	        // Add action buttons
	        .setPositiveButton(R.string.ok_button,
							   new DialogInterface.OnClickListener()
									   {
											   public void onClick(DialogInterface dialog, int id)
												   {
												// Send the positive button event back to the host activity
												onPasswordConfirmed();
											   }
										   }
						   )
			.setNeutralButton(R.string.refresh_button,
							  new DialogInterface.OnClickListener()
									  {
										  public void onClick(DialogInterface dialog, int id)
											  {
											//do nothing, we will override and handle onClick
										  }
									  }
						  )
			.setNegativeButton(R.string.cancel_button,
							   new DialogInterface.OnClickListener()
									   {
											   public void onClick(DialogInterface dialog, int id)
												   {
												//do nothing
											   }
										   }
						   );

	    // Create the AlertDialog object and return it
	    return builder.create();
	}

		@Override
	    public void onStart()
		{
	        super.onStart();
	        AlertDialog d = (AlertDialog)getDialog();
	        if (d != null)
				{
	            // Overriding the neutral button's view listener keeps the dialog open, so refresh
	            // can be pressed repeatedly.
	            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
	            new View.OnClickListener()
					{

	                @Override
					public void onClick(View v)
					{
	                    boolean wantToCloseDialog = false;
	                    if (wantToCloseDialog)
						{
	                         dismiss();
	                    }
	                    //if false, dialog will fail to dismiss.
	                    refreshPassword();
	                }
					}
	        );
			}
		}

		private void updateStrength()
		{
		    // The rating depends only on length, not on which classes are checked: 0–2 horrible,
		    // 3–4 weak, 5–9 normal, 10–14 good, 15–19 excellent, 20 and up fantastic. For example
		    // 12 gives good with #80FF00.
		    int strength=R.string.pass_force_horrible;
		    String color="#FF0000";
			if(currentLength<=2)
			{
				strength=R.string.pass_force_horrible;
				color="#FF0000";
			}
			if(currentLength>=3 && currentLength<=4)
			{
				strength=R.string.pass_force_weak;
				color="#FF8000";
			}
			if(currentLength>=5 && currentLength<=9)
			{
				strength=R.string.pass_force_normal;
				color="#FBF404";
			}
			if(currentLength>=10 && currentLength<=14)
			{
				strength=R.string.pass_force_good;
				color="#80FF00";
			}
			if(currentLength>=15 && currentLength<=19)
			{
				strength=R.string.pass_force_excellent;
				color="#00FF00";
			}
			if(currentLength>19)
			{
				strength=R.string.pass_force_fantastic;
				color="#00FF00";
			}
			strengthBar.setBackgroundColor(Color.parseColor(color));
			strengthLabel.setText(strength);
		}

		private void refreshPassword()
		{
		    generator.setDigits(this.digitBox.isChecked());
		    generator.setUpperCase(this.upperCaseBox.isChecked());
		    generator.setLowerCase(this.lowerCaseBox.isChecked());
		    generator.setSymbols(this.symbolBox.isChecked());
		    // With every box unchecked only the generator gets digits; the boxes stay unchecked,
		    // so each later refresh repeats this.
		    if (!this.digitBox.isChecked() &&
		        	!this.upperCaseBox.isChecked() &&
		        	!this.lowerCaseBox.isChecked() &&
		        	!this.symbolBox.isChecked())
			{
		        generator.setDigits(true);
		    }

		    // Length is the seek bar offset added back to minLength, the same value shown in the
		    // label and given to the generator.
		    int value = minLength + lengthSeekBar.getProgress();

		    generator.setLength(value);
		    lengthLabel.setText(AppUtils.getStringByName(this.getActivity(), "password_length", "string") + ": " + value);
		    passwordText.setText(generator.generate());

		    // The stored length goes through normalizeLength before the rating is applied.
		    currentLength = value;
			normalizeLength();
		}

		private void normalizeLength()
		{
			char mark = '#';
	        // Clamping to 0..20 keeps the rating within its bands: anything over 20 rates as
	        // fantastic, and updateStrength runs last with the clamped value.
	        if (currentLength > 20) currentLength = 20; //default max supported in dialog
	        if (currentLength < 0) currentLength = 0;

	        int spacesMax = 20;
	        int paddingLength = spacesMax - currentLength;
	        String nums = "";
			for(int c=0; c<currentLength; c++)
			  {
				  nums += mark;
			  }

	        String padding = "";
			for(int c=0; c<paddingLength; c++)
			  {
				  padding += mark;
			  }

			updateStrength();
		}


}

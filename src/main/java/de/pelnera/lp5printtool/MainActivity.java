package de.pelnera.lp5printtool;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import app.printtool.events.ActivityRefreshTask;
import app.printtool.events.DialogChoiceListener;
import app.printtool.events.DialogSelectionListener;
import app.printtool.events.LayoutEntry;
import app.printtool.events.LayoutSelection;
import app.printtool.events.LayoutSpinnerListener;
import support.LabelLayout;
import support.LayoutVariable;
import app.printtool.events.MainButtonClickListener;
import app.printtool.events.ValueSpinnerListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("JavadocBlankLines")
public class MainActivity extends AppCompatActivity
{
	/** The current layout and printer selection. */
	public final LayoutSelection state = new LayoutSelection();
	/** The dialog cause: 0 none, 1 message, 2 data input, 3 copy count input,
	 *  4 settings password, 5 printer reset, 6 print confirmation. */
	public int dialogReason = 0;
	/** The current settings; null until the first onResume reads them. */
	public Settings settings = null;
	/** The connection to the printer. */
	public PrinterClient printer = null;
	/** The handler used for delayed reconnects. */
	public Handler handler;
	/** The number of consecutive connection failures. */
	public int connectFailures = 0;
	/** The time to the next reconnect; negative if reconnecting is stopped. */
	public int reconnectDelay = 0;
	/** {@code true} during connection pending. */
	public boolean connecting = false;
	/** {@code true} while the layout list is pending. */
	public boolean loadingLayouts = true;
	/** {@code true} while the printer list is pending. */
	public boolean loadingPrinters = true;
	/** The layout name pending for loadLayout request. */
	public String pendingLayout = null;
	/** {@code true} while a label is being printed. */
	public boolean printing = false;
	/** The layout text label in either configuration. */
	public TextView layoutText;
	/** The layout configuration widget in either configuration. */
	public View layoutInput;
	/** The printer configuration widget in either configuration. */
	public View printerInput;
	/** The status button in either configuration. */
	public Button statusButton;
	/** The count button in either configuration. */
	public Button countButton;
	/** The data input button in either configuration. */
	public Button dataButton;
	
	/** {@code true} if working in simulation mode (no IP address configured). */
	public boolean simulated;
	/** Formatting helper for numeric values. */
	public static NumberFormat numberFormat =  NumberFormat.getIntegerInstance(Locale.getDefault());
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Class to hold the current settings from the application preferences.
	 */
	public static class Settings
	{
		public boolean manualMode = false;
		public String externalVar = "";
		
		public String ipAddress = "";
		public int port = 0;
		public String layoutDisplay = "";
		
		public boolean layoutSelectable = true;
		public boolean printerSelectable = true;
		public boolean printerResettable = true;
		public boolean countSelectable = true;
		public boolean dataSelectable = true;
		
		public String settingsPassword = "";
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.myLooper());
		Log.v("MainActivity", "onCreate");
		super.setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar); // use the toolbar as action bar
		getSupportActionBar().setDisplayShowTitleEnabled(false); // hide the app title
		
		// initialize members based on the view ids in the layout
		layoutText = findViewById(R.id.textLayout);
		statusButton = findViewById(R.id.buttonStatus);
		countButton = findViewById(R.id.buttonCount);
		dataButton = findViewById(R.id.buttonData);
		Button printButton = findViewById(R.id.buttonPrint);
		
		// read saved state or initialize the new state
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		state.selectedPrinter = preferences.getString("curr_printer", null);
		String layoutName = preferences.getString("curr_layout", null);
		state.selectedLayout = (layoutName != null) ? new LabelLayout(layoutName) : null;
		// A stored value of another type throws ClassCastException instead of being converted, so
		// the count falls back to 1.
		try
		{
			state.copies = preferences.getInt("curr_count", 1);
		}
		catch (ClassCastException e)
		{
			// the value may be stored with another type
			state.copies = 1;
		}
		dialogReason = preferences.getInt("dlg_reason", 0);
		if (savedInstanceState != null)
		{
			// Saved variables are restored only into a layout that was itself restored from the
			// preferences, and are appended in their saved order.
			if (state.selectedLayout != null)
			{
				Parcelable[] paramList = savedInstanceState.getParcelableArray("curr_layout_vars");
				if (paramList != null)
					for (Parcelable param : paramList)
						state.selectedLayout.variables.add((LayoutVariable) param);
			}
		}
		countButton.setText(formatCount(state.copies));
		// button tasks: 0 copy count, 1 data input, 2 print
		countButton.setOnClickListener(new MainButtonClickListener(this, 0));
		dataButton.setOnClickListener(new MainButtonClickListener(this, 1));
		// Hidden until onResume knows the settings and the selected layout.
		dataButton.setVisibility(View.INVISIBLE); // next onResume will update this
		printButton.setOnClickListener(new MainButtonClickListener(this, 2));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			// check for password protected settings
			if (settings.settingsPassword.isEmpty())
			{
				startActivity(new Intent(this, SettingsActivity.class));
			}
			else
			{
				DialogFragment dialog = TextInputDialog.newInstance(
						getResources().getString(R.string.s_pref_settings_password),
						android.text.InputType.TYPE_CLASS_TEXT |
								android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
						"");
				// The reason is set before showing, because onDismiss of the dialog uses it to
				// decide what to do with the result.
				dialogReason = 4;
				dialog.show(getSupportFragmentManager(), "dialog");
			}
			return true;
		}
		if (id == R.id.action_about)
		{
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		if (id == R.id.action_reset)
		{
			Log.d("MainActivity", "refresh");
			// A zero delay makes the disconnect reconnect at once; if disconnect returns false,
			// connect is called here.
			reconnectDelay = 0;
			if (!printer.disconnect(null))
				connect();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		// Save current status
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("curr_printer", state.selectedPrinter);
		// The layout is saved only by name; its variables go into the instance state in
		// onSaveInstanceState.
		editor.putString("curr_layout", state.selectedLayout != null ? state.selectedLayout.name : null);
		editor.putInt("curr_count", state.copies);
		editor.putInt("dlg_reason", dialogReason);
		editor.apply();
		// Stop the connection without reconnecting
		reconnectDelay = -1;
		printer.disconnect(null);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Pause and destroy set a negative delay; resetting it here allows connect to run again.
		reconnectDelay = 0;
		Log.v("MainActivity", "onResume");
		
		// read preferences
		String portString;
		Settings previousSettings = settings;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = new Settings();
		settings.manualMode = preferences.getBoolean("pref_mode", false);
		settings.externalVar = preferences.getString("pref_extvar", "");
		settings.ipAddress = preferences.getString("pref_ip_addr", "");
		portString = preferences.getString("pref_port", Integer.toString(25001 /* default port */));
		// The port preference is stored as a string; a value that is not a whole number makes
		// parseInt throw here.
		settings.port = Integer.parseInt(portString);
		simulated = settings.ipAddress.isEmpty();
		settings.layoutDisplay = preferences.getString("pref_layout_display",	getResources().getString(R.string.s_text_layout));
		settings.layoutSelectable = preferences.getBoolean("pref_layoutselect", true);
		settings.printerSelectable = preferences.getBoolean("pref_printerselect", true);
		settings.printerResettable = preferences.getBoolean("pref_printerreset", true);
		settings.countSelectable = preferences.getBoolean("pref_countselect", true);
		settings.dataSelectable = preferences.getBoolean("pref_dataselect", true);
		settings.settingsPassword = preferences.getString("pref_settingspassword",	"");
		// A changed address or port makes the loaded lists and variables invalid, since they
		// belong to another server; the first resume keeps the variables restored in onCreate.
		if (previousSettings != null && (!previousSettings.ipAddress.equals(settings.ipAddress) || previousSettings.port != settings.port))
		{ // a changed connection resets the loaded data
			state.printers = new ArrayList<>();
			state.layoutNames = new ArrayList<>();
			if (state.selectedLayout != null)
				state.selectedLayout.variables = new ArrayList<>();
		}
		
		// set layout handles
		ViewGroup config = findViewById(R.id.configParentLayout);
		LayoutInflater inflater = getLayoutInflater();
		View prevView;
		// remove the views of the previous configuration, if any
		if ((prevView = config.findViewById(R.id.layoutView)) != null)
			config.removeView(prevView);
		if ((prevView = config.findViewById(R.id.printerView)) != null)
			config.removeView(prevView);
		if (settings.manualMode)
		{
			// create new views
			statusButton.setOnClickListener(null); // not clickable
			statusButton.setCompoundDrawables(null, null, null, null); // no drawable
			layoutInput = inflater.inflate(R.layout.large_edit, config, false);
			((EditText) layoutInput).addTextChangedListener(new ValueTextWatcher(this));
			printerInput = inflater.inflate(R.layout.large_edit, config, false);
			((EditText) printerInput).addTextChangedListener(new CodeTextWatcher(this));
		}
		else // !settings.manualMode:
		{
			// button task 3: status
			statusButton.setOnClickListener(new MainButtonClickListener(this, 3));
			Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_reset_24dp, null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				statusButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
			else
				statusButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			
			layoutInput = inflater.inflate(R.layout.selection_spinner, config, false);
			((Spinner) layoutInput).setOnItemSelectedListener(new LayoutSpinnerListener(this));
			printerInput = inflater.inflate(R.layout.selection_spinner, config, false);
			((Spinner) printerInput).setOnItemSelectedListener(new ValueSpinnerListener(this));
		}
		layoutInput.setId(R.id.layoutView);
		int index = config.indexOfChild(config.findViewById(R.id.textLayout));
		// The pre-increment inserts the input right after its label, for example a label at index
		// 2 puts the input at index 3.
		config.addView(layoutInput, ++index);
		printerInput.setId(R.id.printerView);
		index = config.indexOfChild(config.findViewById(R.id.textPrinter));
		config.addView(printerInput, ++index);
		
		// create client
		if (settings.ipAddress.isEmpty()) // use demo mode
		{
			Resources res = getResources();
			String[] labels = res.getStringArray(R.array.labels_array);
			String[] printers = res.getStringArray(R.array.printer_array);
			printer = new DemoPrinterClient(callback, labels, printers);
		}
		else
		{ // use real server
			printer = (settings.manualMode) ?
					new PrinterConnection(callback, settings.ipAddress, settings.port, settings.externalVar) :
					new Lp5TcpClient(callback, settings.ipAddress, settings.port);
		}
		
		// update views values
		layoutText.setText(settings.layoutDisplay);
		layoutInput.setEnabled(settings.layoutSelectable);
		layoutInput.setFocusable(settings.layoutSelectable);
		printerInput.setEnabled(settings.printerSelectable);
		printerInput.setFocusable(settings.printerSelectable);
		statusButton.setEnabled(settings.printerResettable);
		countButton.setEnabled(settings.countSelectable);
		// In simulation the data button is shown without a loaded layout; otherwise a selected
		// layout with a non-empty name is needed.
		dataButton.setVisibility((settings.dataSelectable && (this.simulated || (state.selectedLayout != null && !state.selectedLayout.name.isEmpty()))) ?
				View.VISIBLE : View.INVISIBLE);
		
		// setStatusText replaces any text with the simulation text while no IP address is set.
		setStatusText(""); // initialize to update simulation state
		updateLayoutSpinner(); // update to activate enabled/disabled state
		updatePrinterSpinner(); // update to activate enabled/disabled state
		countButton.setText(formatCount(state.copies));
		
		// start client
		connect(); // no-op if already connecting
	}
	
	public final void printLayout()
	{
		if (!printer.isConnected())
			return;
		if (state.selectedLayout == null)
			return;
		printing = true;
		printer.print(state.selectedPrinter, state.selectedLayout.name, state.copies, state.selectedLayout.variables);
		// clear runtime inputs
		if (!settings.dataSelectable)
			for (LayoutVariable var : state.selectedLayout.variables)
				var.value = null;
	}
	
	public static String formatCount(int count)
	{
		// The count is formatted with the default locale, so 1234 shows as "1,234" in an English
		// locale; the count dialog parses with the same format.
		return numberFormat.format(count);
	}
	
	/** Convenience method to set the status text to the status button.
	 *  @param text the text to display.
	 */
	public final void setStatusText(String text)
	{
		// In simulation mode every status text is replaced by the simulation text; null becomes an
		// empty string.
		if (simulated)
			text = getResources().getText(R.string.s_simu_state).toString();
		if (text == null)
			text = "";
		statusButton.setText(text);
	}
	
	/** Starts the message dialog of this activity.
	 *  @param msg the message text.
	 */
	public final void showMessage(final String msg)
	{
		MessageDialog dialog = MessageDialog.newMessage(msg, false);
		dialogReason = 1;
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	public final void showDataInput(boolean printAfter)
	{
		// While lists or variables are loading the input would be built on stale data, so the user
		// is asked to wait.
		if (isBusy())
		{
			showMessage(getResources().getString(R.string.s_msg_waitdata));
			return;
		}
		// Without a layout or without variables there is nothing to edit.
		if (state.selectedLayout == null || state.selectedLayout.variables.isEmpty())
			return; // command is rejected without user hint
		
		List<LayoutVariable> initialVars = state.selectedLayout.variables;
		Bundle dialogParam = new Bundle();
		// fill initial parameters
		ArrayList<String> names = new ArrayList<>(initialVars.size());
		ArrayList<String> values = new ArrayList<>(initialVars.size());
		for (LayoutVariable var : initialVars)
		{
			// The description is shown when present, else the variable name; indexes match the
			// variable list, which onDismiss relies on.
			names.add(var.description != null ? var.description : var.name);
			values.add(var.value);
		}
		dialogParam.putStringArrayList("varList", names);
		dialogParam.putStringArrayList("inputList", values);
		dialogParam.putBoolean("printAfter", printAfter);
		
		// queue dialog
		ResultDialog dialog = new MultiInputDialog();
		dialog.setArguments(dialogParam);
		dialogReason = 2;
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.v("MainActivity", "onSaveInstanceState");
		if (state.selectedLayout != null)
			outState.putParcelableArray("curr_layout_vars", state.selectedLayout.variables.toArray(new Parcelable[0]));
	}
	
	@Override
	public void onDestroy()
	{
		// stop the connection without reconnecting
		reconnectDelay = -1;
		printer.disconnect(null);
		super.onDestroy();
	}
	
	/** DialogFragment extended for more convenient access to the main activity instance at dismissal. */
	public abstract static class ResultDialog extends DialogFragment
	{
		ResultDialog()
		{
			// Negative is the default, so a dialog closed by back or outside touch counts as
			// cancelled.
			buttonResult = DialogInterface.BUTTON_NEGATIVE;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null)
				buttonResult = savedInstanceState.getInt("mButton");
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("mButton", buttonResult);
		}
		
		/** The button that closed the dialog (DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE). */
		public int buttonResult;
		
		/** Convenience method to take more data from the dialog.
		 *  @return additional data. */
		public Object[] getResults() { return null; }
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			MainActivity activity = (MainActivity)getActivity();
			if (activity == null)
				return;
			
			int button = buttonResult;
			Object[] param = getResults();
			// Every branch reads the results by the position that getResults of the matching
			// dialog type uses.
			switch (activity.dialogReason)
			{
			case 2:
				// edited string array
				if (button == DialogInterface.BUTTON_POSITIVE)
				{
					@SuppressWarnings("unchecked") ArrayList<String> datalist = (ArrayList<String>)param[0];
					boolean printAfter = (Boolean)param[1];
					LabelLayout layout = activity.state.selectedLayout;
					if (layout != null)
					{
						for (int index = 0; index < layout.variables.size(); ++index)
							layout.variables.get(index).value = datalist.get(index);
						if (printAfter)
							activity.printLayout();
					}
				}
				break;
			case 3:
				// value input
				if (button == DialogInterface.BUTTON_POSITIVE)
				{
					String value = (String)param[0];
					// An empty input keeps the previous count.
					if (!value.isEmpty())
					{
						int count = 1; // default to one
						try
						{
							// NumberFormat parses a leading number and ignores the rest, so "12x"
							// gives 12; text that does not start with a number gives 1.
							Number number = numberFormat.parse(value);
							if (number != null)
								count = number.intValue();
						}
						catch (ParseException ignored)
						{
						}
						activity.state.copies = count;
						activity.countButton.setText(formatCount(activity.state.copies));
					}
				}
				break;
			case 4:
				// password input
				if (button == DialogInterface.BUTTON_POSITIVE &&
						((String)param[0]).equals(activity.settings.settingsPassword))
					activity.startActivity(new Intent(activity, SettingsActivity.class));
				break;
			case 5:
				// printer reset confirmation
				if (button == DialogInterface.BUTTON_POSITIVE && activity.printer.isConnected())
					activity.printer.resetPrinter(activity.state.selectedPrinter);
				break;
			case 6:
				// print confirmation
				if (button == DialogInterface.BUTTON_POSITIVE)
					activity.printLayout();
				break;
			default:
				// do nothing
				break;
			}
			// The reason is cleared after every dismissal so a later dialog cannot run the
			// previous action.
			activity.dialogReason = 0;
		}
	}
	
	/** Dialog fragment to show a message, optionally with a cancel button.
	 *  @see ResultDialog
	 */
	public static class MessageDialog extends ResultDialog
	{
		private static final String initialMessage = "message";
		private static final String initialCancelability = "cancelable";
		public static final int initialFlag = 0;
		
		public static MessageDialog newMessage(String msg, boolean cancelable)
		{
			Bundle args = new Bundle();
			args.putString(initialMessage, msg);
			args.putBoolean(initialCancelability, cancelable);
			MessageDialog dialog = new MessageDialog();
			dialog.setArguments(args);
			return dialog;
		}
		
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			FragmentActivity activity = getActivity();
			
			// apply the initial values
			Bundle initial = getArguments();
			String message = initial.getString(initialMessage);
			boolean cancelable = initial.getBoolean(initialCancelability);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message);
			DialogChoiceListener okListener = new DialogChoiceListener(this, 0);
			builder.setPositiveButton(android.R.string.ok, okListener);
			if (cancelable)
			{
				DialogChoiceListener cancelListener = new DialogChoiceListener(this, 1);
				builder.setNegativeButton(android.R.string.cancel, cancelListener);
			}
			
			return builder.create();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Dialog fragment showing a custom input view with OK and cancel buttons. */
	public abstract static class AbstractInputDialog extends ResultDialog
	{
		public abstract View createInputView(MainActivity activity, LayoutInflater inflater, Bundle savedInstanceState, Bundle init);
		public abstract int getButtonMask();
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// obtain creation parameters
			Bundle args = getArguments();
			MainActivity activity = (MainActivity)getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			
			// create view
			@SuppressLint("InflateParams")
			View view = createInputView(activity, inflater, savedInstanceState, args);
			
			// create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			// Only bit 2 is tested, and it controls both the cancel and the OK button.
			int buttonMask = getButtonMask() & 2;
			if (buttonMask != 0)
			{
				DialogSelectionListener cancelListener = new DialogSelectionListener(this, 0);
				builder.setNegativeButton(android.R.string.cancel, cancelListener);
			}
			if (buttonMask != 0)
			{
				DialogSelectionListener okListener = new DialogSelectionListener(this, 1);
				builder.setPositiveButton(android.R.string.ok, okListener);
			}
			
			AlertDialog dialog = builder.create();
			configureDialog(dialog);
			return dialog;
		}
		
		public void configureDialog(AlertDialog dialog) {}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Fragment to prompt user for a single string
	 * The initial parameter is a string to display in the dialog
	 * The saved parameter is a string containing the latest input
	 * The result parameter is a string containing the last committed input
	 */
	public static final class TextInputDialog extends AbstractInputDialog
	{
		public EditText inputField = null;
		
		public TextInputDialog()
		{
		}
		
		public static TextInputDialog newInstance(String title, int type, String hint)
		{
			TextInputDialog dialog = new TextInputDialog();
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putInt("inputType", type);
			bundle.putString("hint", hint);
			dialog.setArguments(bundle);
			return dialog;
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedState)
		{
			super.onSaveInstanceState(savedState);
			// The typed text is saved so it survives recreation of the dialog.
			savedState.putString("editTextInput", inputField.getText().toString());
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View createInputView(final MainActivity activity, final LayoutInflater inflater, Bundle savedInstanceState, Bundle initialParam)
		{
			String title = initialParam.getString("title");
			int type = initialParam.getInt("inputType");
			
			View view = inflater.inflate(R.layout.edit_popup, null, false);
			TextView textView = view.findViewById(R.id.textViewBWinEdit);
			textView.setText(title);
			inputField = view.findViewById(R.id.editTextBWinEdit);
			inputField.setInputType(type);
			inputField.setHint(initialParam.getString("hint"));
			// Restored text replaces the initial empty field after recreation.
			if (savedInstanceState != null)
			{
				String data = savedInstanceState.getString("editTextInput");
				if (data != null)
					inputField.setText(data);
			}
			return view;
		}
		
		@Override
		public Object[] getResults()
		{
			return new String[]{ inputField.getText().toString() };
		}
		
		@Override
		public int getButtonMask()
		{
			return 3;
		}
		
		@Override
		public void configureDialog(AlertDialog dialog)
		{
			Window window = dialog.getWindow();
			if (window != null)
				// show the input method together with the dialog
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Dialog fragment to take multiple input values.
	 *  Edit fields are created dynamically. */
	public static final class MultiInputDialog extends AbstractInputDialog
	{
		/** the edit fields, one per variable */
		public final ArrayList<EditText> inputFields = new ArrayList<>();
		/** the running selection of print after input */
		public boolean printAfter = false;
		
		public static final int initialFlag = 0;
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);
			// preserve any user input
			savedInstanceState.putStringArrayList("inputList", getInputValues());
			savedInstanceState.putBoolean("printAfter", printAfter);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View createInputView(final MainActivity activity, final LayoutInflater inflater, Bundle savedInstanceState, Bundle initParams)
		{
			View view = inflater.inflate(R.layout.datainput_popup, null, false);
			LinearLayout inputlayout = view.findViewById(R.id.layoutInputArea);
			
			// apply the initial values
			ArrayList<String> labels = initParams.getStringArrayList("varList");
			ArrayList<String> values;
			// After recreation the saved input and print choice take priority over the initial
			// values.
			if (savedInstanceState != null)
			{
				values = savedInstanceState.getStringArrayList("inputList");
				printAfter = savedInstanceState.getBoolean("printAfter");
			}
			else
			{
				values = initParams.getStringArrayList("inputList");
				printAfter = initParams.getBoolean("printAfter");
			}
			int no = labels.size();
			int valueno = values.size();
			for (int index = 0; index < no; ++index)
			{
				TextView label = new TextView(activity);
				label.setText(labels.get(index));
				inputlayout.addView(label);
				EditText input = new EditText(activity);
				// Labels set the number of fields; a missing value gives an empty field.
				input.setText((index < valueno) ? values.get(index) : "");
				inputlayout.addView(input);
				inputFields.add(input);
			}
			return view;
		}
		
		@Override
		public int getButtonMask()
		{
			return 3;
		}
		
		@Override
		public Object[] getResults()
		{
			return new Object[]{ getInputValues(), printAfter };
		}
		
		public final ArrayList<String> getInputValues()
		{
			ArrayList<String> inputValues = new ArrayList<>(inputFields.size());
			for (int index = 0; index < inputFields.size(); ++index)
				inputValues.add(inputFields.get(index).getText().toString());
			return inputValues;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Text watcher with empty implementations, leaving only onTextChanged to subclasses. */
	public abstract static class EmptyTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Local implementation of the client callback defined by PrinterClient.
	 * @see PrinterClient
	 */
	public final ActivityCallback callback = new ActivityCallback();
	
	/** The client callback of this activity; its tasks reach the activity through {@link #activity}. */
	public final class ActivityCallback implements PrinterClient.ClientCallback
	{
		public final MainActivity activity = MainActivity.this;
		
		@Override
		public void onDisconnected(Exception e)
		{
			Log.d("MainActivity", "disconnected");
			// A disconnect ends every pending request, so the loading and printing flags are
			// cleared here or isBusy would stay true forever.
			loadingLayouts = false;
			loadingPrinters = false;
			pendingLayout = null;
			printing = false;
			connecting = false;
			if (e != null)
			{
				// retry the connection unless reconnecting is stopped
				if (reconnectDelay >= 0)
					handler.postDelayed(new ActivityRefreshTask(this, 0), 400);
			}
			else
			{
				// A disconnect without an error and a zero delay reconnects at once, but only
				// while the activity is resumed; a positive delay waits that many milliseconds
				// first.
				if (reconnectDelay == 0)
				{
					if (isResumed(MainActivity.this))
						connect();
				}
				else if (reconnectDelay > 0)
				{
					// schedule timeout reconnect
					handler.postDelayed(new ActivityRefreshTask(this, 1), reconnectDelay);
				}
			}
			// if reconnectDelay is negative, just exit
		}
		
		/** Sets the retrieved layout selection to the layout spinner and requests the variables of the selected layout. */
		@Override
		public void onLayoutNames(List<String> layoutNames)
		{
			loadingLayouts = false;
			state.layoutNames = layoutNames;
			// select the first layout if the previous one is unknown
			if (state.selectedLayout == null || !layoutNames.contains(state.selectedLayout.name))
				if (!state.layoutNames.isEmpty())
					state.selectedLayout = new LabelLayout(state.layoutNames.get(0));
			// fill the layout spinner
			updateLayoutSpinner();
			// request the variables of the selected layout
			if (state.selectedLayout != null)
				selectLayout(MainActivity.this, state.selectedLayout.name);
		}
		
		/**
		 * Sets the retrieved printer selection to the printer spinner and selects the first printer if none is selected.
		 */
		@Override
		public void onPrinters(final List<LayoutEntry> printers)
		{
			Log.v("MainActivity", "enumPrintersComplete");
			loadingPrinters = false;
			state.printers = printers;
			// An empty printer list gets a placeholder entry so the spinner and the selection of
			// index 0 below always have an item.
			if (printers.isEmpty()) // add undefined
				state.printers.add(new LayoutEntry("???", 0, 0));
			// initialize printer
			if (state.selectedPrinter == null)
				state.selectedPrinter = state.printers.get(0).key;
			// fill printer spinner
			updatePrinterSpinner();
			// subscribe for status updates
			for (LayoutEntry printer : printers)
				MainActivity.this.printer.subscribeStatus(printer.key);
		}
		
		/**
		 * Stores the received layout variables if different to the current set
		 * and updates the data button.
		 */
		@Override
		public void onLayoutVariables(String layoutName, List<LayoutVariable> variables)
		{
			Log.v("MainActivity", "getLayoutVariablesComplete");
			pendingLayout = null;
			// Variables that arrive for a layout other than the selected one are never stored,
			// because their index order would not match the current layout.
			if (state.selectedLayout == null || !layoutName.equals(state.selectedLayout.name))
			{
				Log.e("MainActivity", "received layout variables for non-current layout");
				// result ignored and restart since the set of valid variables is unknown
				reconnectDelay = 0;
				printer.disconnect(null);
				return;
			}
			LabelLayout layout = state.selectedLayout;
			boolean updated = false;
			// A different count always counts as an update; with equal counts the loop below
			// decides.
			if (layout.variables.size() != variables.size())
			{
				updated = true;
			}
			else
			{
				int index = 0;
				while (index < variables.size())
				{
					LayoutVariable current = layout.variables.get(index);
					LayoutVariable received = variables.get(index);
					// Two variables match when they are the same object or agree in type, name,
					// description and format; the first mismatch ends the loop.
					if (!(current == received || current.type == received.type && current.name.equals(received.name)
							&& LayoutVariable.equal(current.description, received.description)
							&& LayoutVariable.equal(current.format, received.format)))
						break;
					++index;
				}
				// The loop reaches the end only if every pair matched, for example 3 of 3 gives
				// index 3 and no update, while a mismatch at index 1 gives true.
				updated = index < variables.size();
			}
			
			if (updated)
			{
				// close a possibly open dialog
				DialogFragment dialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
				if (dialog != null)
					dialog.dismiss();
				// update the variables
				layout.variables = variables;
			}
			
			// The data button is only useful when the layout has variables and data input is
			// allowed in the settings.
			if (!layout.variables.isEmpty() && settings.dataSelectable)
			{
				dataButton.setVisibility(View.VISIBLE);
				if (settings.manualMode)
					dataButton.setText(settings.externalVar);
				else
					dataButton.setText(getResources().getString(R.string.s_button_input));
			}
			else
			{
				dataButton.setVisibility(View.INVISIBLE); // hide ineffective button
			}
		}
		
		@Override
		public void onConnectAttempt(Exception e)
		{
			if (e == null)
			{
				// success
				MainActivity.this.connectFailures = 0;
				MainActivity.this.reconnectDelay = 0;
				Log.v("MainActivity", "connectAttemptComplete: connection established");
				setStatusText("");
				// Only the automatic mode loads the layout and printer lists; the manual mode uses
				// the typed names as they are.
				if (!settings.manualMode)
				{
					MainActivity.this.loadingLayouts = true;
					MainActivity.this.loadingPrinters = true;
					MainActivity.this.printer.listLabels();
					MainActivity.this.printer.enumPrinters();
				}
				else // manual mode: only subscribe to the status of the selected printer
				{
					printer.subscribeStatus(state.selectedPrinter);
				}
			}
			else
			{
				connecting = false;
				++connectFailures;
				Log.i("MainActivity", "could not connect");
				setStatusText(getResources().getString(R.string.s_msg_fail_connect));
				
				// A failed connect is retried every 4000 ms until pause or destroy makes the delay
				// negative.
				if (reconnectDelay >= 0)
					handler.postDelayed(new ActivityRefreshTask(this, 2), 4000);
			}
		}
		
		/** Shows a message if printing failed. */
		@Override
		public void onPrintResult(int status)
		{
			printing = false;
			// Status 0 means the print succeeded; 1 and 2 add a printer or layout hint, and any
			// other value shows only the general message.
			if (status == 0)
				return; // all went well
			Resources resources = getResources();
			String message = resources.getString(R.string.s_info_printerror);
			if (status == 1)
			{
				message += '\n';
				message += resources.getString(R.string.s_info_printerror_printer);
			}
			else if (status == 2)
			{
				message += '\n';
				message += resources.getString(R.string.s_info_printerror_layout);
			}
			showMessage(message);
		}
		
		@Override
		public void onPrinterStatus(String printer, String label)
		{
			// set the status to the stored printer
			for (LayoutEntry status : state.printers)
				if (status.key.equals(printer))
				{
					status.label = label;
					break;
				}
			// show also in button, if it is the selected printer
			if (printer.equals(state.selectedPrinter))
				setStatusText(label);
		}
	}
	
	public static boolean isResumed(MainActivity activity)
	{
		// Compares the lifecycle state of the activity with RESUMED, so reconnects happen only
		// while it is in the foreground.
		return activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
	}
	
	/** Initiates a layout selection.
	 *  @param activity the activity.
	 *  @param layoutName the layout to select. */
	public static void selectLayout(MainActivity activity, String layoutName)
	{
		PrinterClient printer = activity.printer;
		// Nothing is requested without a connection, and a request for the layout already pending
		// is not sent again.
		if (printer != null && printer.isConnected() &&
			!layoutName.equals(activity.pendingLayout))
		{
			// fetch the layout variables
			activity.pendingLayout = layoutName;
			activity.printer.queryValues(layoutName);
		}
	}
	
	/**
	 * Starts the connection to the printer.
	 * Does nothing if already connecting or if reconnecting is stopped.
	 */
	public final void connect()
	{
		Log.i("MainActivity", "connect");
		// A second connect while one is pending is ignored, so onResume and the reset menu action
		// can both call this without opening two connections.
		if (connecting)
			return;
		// Pause and destroy set a negative delay, so delayed reconnect tasks that fire after the
		// activity stopped do nothing here.
		if (reconnectDelay < 0) // stopped by pause or destroy
			return;
		// Resetting the delay here means a later error-free disconnect reconnects at once instead
		// of waiting out an earlier timeout.
		reconnectDelay = 0;
		connecting = true;
		setStatusText(getResources().getString(R.string.s_msg_connect));
		// start client connection
		Log.i("MainActivity", "actual connect");
		printer.connect();
	}
	
	/**
	 * Synchronizes the layout spinner to the layout list.
	 */
	public final void updateLayoutSpinner()
	{
		// With no layout the spinner shows "???"; with no list it shows only the selected name.
		String layoutName = (state.selectedLayout != null) ? state.selectedLayout.name : "???";
		String[] layoutNames = state.layoutNames.isEmpty() ? new String[]{ layoutName } : state.layoutNames.toArray(new String[0]);
		if (!settings.manualMode)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this,
					R.layout.spinner_item, layoutNames);
			Spinner spinner = (Spinner) layoutInput;
			spinner.setAdapter(adapter);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			// select item
			int index = adapter.getPosition(layoutName);
			if (index >= 0)
				spinner.setSelection(index);
		}
		else
		{
			((EditText)layoutInput).setText(layoutName);
		}
	}
	
	/**
	 * Synchronizes the printer spinner to the printer list.
	 */
	public final void updatePrinterSpinner()
	{
		// The printer spinner shows "???" when no key is selected and shows the key alone while no
		// printer list is loaded.
		String printerKey = (state.selectedPrinter != null) ? state.selectedPrinter : "???";
		String[] printerNames;
		if (state.printers.isEmpty()) // add undefined
			printerNames = new String[]{ printerKey };
		else
		{
			printerNames = new String[state.printers.size()];
			for (int i = 0; i < state.printers.size(); ++i)
				printerNames[i] = state.printers.get(i).key;
		}
		if (!settings.manualMode)
		{
			// an adapter to fill the printer spinner with items
			Spinner spinner = (Spinner) printerInput;
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, printerNames);
			spinner.setAdapter(adapter);
			// select item
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			int index = adapter.getPosition(printerKey);
			if (index >= 0)
				spinner.setSelection(index);
		}
		else
		{
			((EditText)printerInput).setText(printerKey);
		}
	}
	
	/** Indicates that no operation can be started, yet:
	 *  - no client or connection pending.
	 *  - until the server submitted the layout and printer lists and the variables of the selected layout.
	 *  - printing.<br>
	 *  The manual mode does not wait for these lists.
	 */
	public final boolean isBusy()
	{
		if (printer == null)
			return true;
		// A pending attempt counts as busy only until the client reports a connection.
		if (connecting && !printer.isConnected())
			return true;
		if (settings.manualMode)
		{ // manual mode does not synchronize
			return false;
		}
		else
		{
			// In automatic mode any pending list, layout variable request or print blocks new
			// operations.
			return loadingLayouts || loadingPrinters || pendingLayout != null || printing;
		}
	}
}

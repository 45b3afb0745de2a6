/*
 * Login screen that validates the user and password fields, sends them to the configured server,
 * and on success stores the returned user, enterprise and printing settings in shared preferences
 * and PrintSession before calling MainActivity.configureSession and closing. The server URL and
 * last username are read from the "prefs" file at creation, and the chosen field gets focus with
 * the soft keyboard. The request is started from a new thread through a ServerRequestTask whose
 * callback reads an integer id: positive means success, -1 to -4 show field errors, and a null
 * result shows a dialog with the server address. Two logo images are loaded from app-private
 * files, and a successful login can overwrite one of them.
 */
package pt.torvelio.comandas.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.data.Callback;
import app.data.PrintSession;
import app.data.ReceiptUtils;
import app.data.RequestParam;
import app.data.ServerRequestTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import pt.torvelio.comandas.R;

public class LoginActivity extends AppCompatActivity {
	/**
	 * Kept in a field so the failure branch can ask it for the resolved server address.
	 */
	ServerRequestTask transceiver;
	SharedPreferences prefs;
	String serverUrl;

	ProgressDialog progressDialog;
	
	EditText userField;
	EditText passwordField;
	private AlertDialog errorDialog;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes the main screen too and then the whole task, so backing out of login leaves the
		// app instead of returning to MainActivity behind it.
		try {
			if (MainActivity.currentActivity != null) {
				MainActivity.currentActivity.finish();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		finishAffinity();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen with no title bar and hidden navigation in sticky immersive mode; the screen
		// stays on while this activity is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_login);
		// Set up the login form.
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		serverUrl = prefs.getString("pt.torvelio.comandas.PREFERENCE_SERVER", "");
		String lastUser = prefs.getString("pt.torvelio.comandas.PREFERENCE_USERNAME", "");
		
		userField = findViewById(R.id.etUser);
		passwordField = findViewById(R.id.etPassword);
		userField.setText(lastUser);
		
		// With a remembered username the password field gets focus, otherwise the username field;
		// the focus listener posts the keyboard request so it runs after the focus change has been
		// handled.
		if(lastUser != null && !lastUser.isEmpty()) {
			passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					passwordField.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			});
			passwordField.requestFocus();
		}
		else {
			userField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					userField.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(userField, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			});
			userField.requestFocus();
		}
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Several IME action ids and a hardware Enter key-down all submit; other actions
				// return false so default handling continues.
				if (id == 100 || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// A click on this layout submits the same way as the keyboard action.
		RelativeLayout relativeLayout = findViewById(R.id.rlLogin);
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		// Missing or unreadable logo files are logged and skipped, leaving the layout's image;
		// logo-main.png is the file written from szImage after a successful login.
		FileInputStream fis = null;
		Bitmap bmp = null;
		ImageView imgView = findViewById(R.id.ivSoftware);
		try {
			fis = openFileInput("logo-black.png");
			bmp = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (bmp != null) {
			imgView.setImageBitmap(bmp);
		}
		
		imgView = findViewById(R.id.ivMain);
		bmp = null;
		try {
			fis = openFileInput("logo-main.png");
			bmp = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (bmp != null) {
			imgView.setImageBitmap(bmp);
		}
	}
	
	private void attemptLogin() {
		final String username = userField.getText().toString();
		final String password = passwordField.getText().toString();
		View focusView = null;
		boolean cancel = false;
		
		// Both fields are checked so both errors show at once; when both are empty the password
		// field is checked last and receives focus.
		if (username.isEmpty()) {
			showFieldError(userField, R.id.errorEtUser, getResources().getString(R.string.error_field_required));
			focusView = userField;
			cancel = true;
		}
		
		if (password.isEmpty()) {
			showFieldError(passwordField, R.id.errorEtPassword, getResources().getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		}
		
		if (cancel) {
			focusView.requestFocus();
		}
		else {
			// The user cannot dismiss the spinner; the callback's onData or onDone closes it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.Autenticar));
			progressDialog.setTitle(R.string.AComunicar);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			progressDialog.setCancelable(false);
			
			// The ServerRequestTask is created and executed inside a new thread, not on the
			// calling UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					transceiver = new ServerRequestTask(LoginActivity.this, serverUrl, "TRANSCEIVE", new Callback() {
						@Override
						public void onData(Object data) {
							progressDialog.dismiss();
							// A null result is treated as a communication failure; otherwise the
							// integer id decides the outcome.
							if (data != null) {
								ContentValues values = (ContentValues) data;
								int code = values.getAsInteger("id");
								if (code > 0) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("pt.torvelio.comandas.PREFERENCE_USERNAME", username);
									// Stored with the same Base64 encoding that the request sends
									// as pwd.
									editor.putString("pt.torvelio.comandas.PREFERENCE_PASSWORD", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
									editor.putInt("pt.torvelio.comandas.PREFERENCE_USER_ID", code);
									
									int enterpriseId = values.getAsInteger("enterprise");
									editor.putInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", enterpriseId);
									
									int printOrder = values.getAsInteger("printOrder");
									PrintSession.getInstance(LoginActivity.this).setPrintOrder(printOrder);
									editor.putInt("pt.torvelio.comandas.PREFERENCE_PRINT_ORDER", printOrder);
									
									int printLineChars = values.getAsInteger("printLineChars");
									PrintSession.getInstance(LoginActivity.this).setPrintLineChars(printLineChars);
									editor.putInt("pt.torvelio.comandas.PREFERENCE_PRINT_LINE_CHARS", printLineChars);
									
									try {
										byte[] szImage = values.getAsByteArray("szImage");
										if (szImage != null && szImage.length > 0) {
											FileOutputStream fos = openFileOutput("logo-main.png", MODE_PRIVATE);
											fos.write(szImage);
											fos.flush();
											fos.close();
										}
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}

									// These flags are only switched on here: a value other than 1
									// leaves the earlier preference and session value as they
									// were, and if one read fails, for example a missing key
									// unboxing to null, the remaining flags are skipped while
									// apply below still runs.
									try {
										int ordersName = values.getAsInteger("ordersName");
										if (ordersName == 1) {
											PrintSession.getInstance(LoginActivity.this).setShowOrderName(true);
											editor.putBoolean("pt.torvelio.comandas.PREFERENCE_ORDERS_NAME", true);
										}

										int cancelItem = values.getAsInteger("cancelItem");
										if (cancelItem == 1) {
											PrintSession.getInstance(LoginActivity.this).setAllowItemCancel(true);
											editor.putBoolean("pt.torvelio.comandas.PREFERENCE_CANCEL_ITEM", true);
										}

										int callOrder = values.getAsInteger("callOrder");
										if (callOrder == 1) {
											PrintSession.getInstance(LoginActivity.this).setCallOrders(true);
											editor.putBoolean("pt.torvelio.comandas.PREFERENCE_CALL_ORDER", true);
										}
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}


									// apply queues the disk write in the background; the session
									// is then configured from the local values and the login
									// screen closes.
									editor.apply();
									MainActivity.configureSession(code, username, password, enterpriseId, true);
									
									finish();
								}
								else if (code == -1) {
									showFieldError(userField, R.id.errorEtUser, getString(R.string.error_unknown));
									userField.requestFocus();
								}
								else if (code == -2) {
									showFieldError(userField, R.id.errorEtUser, getString(R.string.error_invalid_username));
									userField.requestFocus();
								}
								else if (code == -3) {
									showFieldError(passwordField, R.id.errorEtPassword, getString(R.string.error_incorrect_password));
									passwordField.requestFocus();
								}
								else if (code == -4) {
									showFieldError(userField, R.id.errorEtUser, getString(R.string.error_user_blocked));
									userField.requestFocus();
								}
							}
							else {
								// The message names the address found from the task's resolved
								// server, so the user can see which host was tried.
								String ipInfo = ReceiptUtils.findIpAddress(transceiver.getResolvedServer());
								showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), ipInfo));
							}
						}
						
						@Override
						public void onDone() {
							progressDialog.dismiss();
						}
					});
					
					// NO_WRAP keeps a line break out of the encoded parameter.
					transceiver.execute(new RequestParam("op", "login"),
										new RequestParam("usr", username),
										new RequestParam("pwd", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)));
				}
			}).start();
		}
	}
	
	final void showFieldError(EditText field, int tvId, String msg) {
		// Marks the field with the error background and reveals its error label; if the label id
		// is not found, only the background changes.
		field.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
		TextView tv = findViewById(tvId);
		if (tv != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(msg);
		}
	}
	
	private void showErrorDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		errorDialog = builder.create();
		// Immersive flags are applied before show because requestFeature must run before the
		// dialog's content is set up.
		applyImmersiveMode(errorDialog);
		errorDialog.show();
		// The positive button exists only once the dialog is shown, so its colour and bold face
		// are set afterwards.
		errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
		errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	}

	private void applyImmersiveMode(AppCompatDialog dialog) {
		if (dialog != null) {
			Window window = dialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.requestFeature(Window.FEATURE_NO_TITLE);

			View decorView = window.getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}
}

package com.zalnedor.busnyc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

/**
 * 
 * This class handles all the dialogs used in BUSnyc. To create a dialog from
 * this class, use AppDialog.newInstance(), then call show(). Will show the
 * dialog using the phone's Fragment manager & tag "CUSTOM".
 */

public class AppDialog extends DialogFragment
{
	private Dialog mDialog=null; // exists to support the show() method with non-standard dialogs

	public static final int GIVEN_DIALOG=0; // non-standard, uses show() method's Dialog
	public static final int NO_INTERNET=1;
	public static final int EULA=2;
	public static final int WELCOME=3;
	public static final int INFO=4; //want info dialog, uses R.layout.dialog_intro1
	public static final int HINTS=5; //want info dialog, uses R.layout.dialog_webview
	public static final int WHATNEW=6; // use dialog_webview style layout
	public static final int PROGRESS=7; // use a progressdialog style

	/**
	 * The listeners are inner classes and reach the fragment through this field. It is always
	 * equal to this.
	 */
	private AppDialog thisAppDialog=null;
	
	public AppDialog()
	{
		super();
		thisAppDialog=this;
	}

	public static AppDialog newInstance(int dialogId)
	{
		AppDialog frag=new AppDialog();
		Bundle args=new Bundle();
		args.putInt("dialogId", dialogId);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Use this show() version if creating a non-standard dialog box. Otherwise
	 * this function is unnecessary. Sets mDialog to the recently created dialog
	 * before calling DialogFragment.show().
	 */
	public void show(FragmentManager fm, Dialog dialogFromActivity)
	{
		mDialog=dialogFromActivity;
		super.show(fm, "CUSTOM");
	}

	/**
	 * When creating an AppDialog, clients pass it a publicly static int, which
	 * this method switches on, in order to return a pre-built dialog.
	 *  This is a method from the DialogFragment lifecycle & must NOT be called 
	 *  directly (use the "show()" method instead)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog result=null;
		// A missing "dialogId" reads as 0, which is GIVEN_DIALOG. So a fragment built without
		// newInstance() falls through to mDialog.
		int dialogId=getArguments().getInt("dialogId");
		switch(dialogId)
		{
		case GIVEN_DIALOG: // using a custom dialog via the show() method
			// mDialog lives only in this instance and not in the arguments Bundle. It is null
			// unless show(fm, Dialog) was called on this same object before creation.
			result=mDialog;
			break;
		case NO_INTERNET:
			Log.e(AppDialog.class.getName(), "No internet connection detected.");
			// set up the dialog's Builder, pop it up
			AlertDialog.Builder noInternetBuilder=new AlertDialog.Builder(getActivity());
			noInternetBuilder.setMessage(R.string.dialog_no_internet);
			noInternetBuilder.setTitle(R.string.dialog_title_no_internet);
			noInternetBuilder.setPositiveButton(R.string.go_to_settings, new OnClickListenerPhoneSettings()); //button listeners
			noInternetBuilder.setNegativeButton(R.string.dismiss, new OnClickListenerDismiss());
			result=noInternetBuilder.create();
			break;
		case EULA:
			AlertDialog.Builder licenseAgreementBuilder=new AlertDialog.Builder(getActivity());
			licenseAgreementBuilder.setMessage(Html.fromHtml(getString(R.string.EULAv1)));
			licenseAgreementBuilder.setTitle(R.string.EULA_title);
			licenseAgreementBuilder.setPositiveButton(R.string.button_agree, new OnClickListenerConfirmReadEULA());
			licenseAgreementBuilder.setNegativeButton(R.string.button_exit, new OnClickListenerExitApp());
			result=licenseAgreementBuilder.create();
			break;
		case WELCOME: // welcome to app, uses a webview
			LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View intro1=inflater.inflate(R.layout.dialog_intro1, null);
			WebView introText=(WebView)intro1.findViewById(R.id.dialog_text_below_image);
			introText.loadDataWithBaseURL(null, getString(R.string.dialog_html_buscard_explain),
					"text/html", "UTF-8", null);
			AlertDialog.Builder welcomeBuilder=new AlertDialog.Builder(getActivity());
			welcomeBuilder.setView(intro1);
			welcomeBuilder.setTitle(R.string.dialog_title_welcome);
			welcomeBuilder.setCancelable(false);
			welcomeBuilder.setPositiveButton(R.string.ok, new OnClickListenerConfirmReadIntro());
			welcomeBuilder.setIcon(R.drawable.ic_launcher);
			// The builder flag alone is not enough. DialogFragment applies its own cancelable flag
			// to the created dialog, so both must be false to block back-press and outside taps.
			thisAppDialog.setCancelable(false);
			result=welcomeBuilder.create();
			break;
		case INFO:
			LayoutInflater inflater2=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View infoContents=inflater2.inflate(R.layout.dialog_intro1, null);
			WebView infoText=(WebView)infoContents.findViewById(R.id.dialog_text_below_image);
			infoText.loadDataWithBaseURL(null, getString(R.string.dialog_html_buscard_explain),
					"text/html", "UTF-8", null);
			AlertDialog.Builder infoBuilder=new AlertDialog.Builder(getActivity());
			infoBuilder.setView(infoContents);
			infoBuilder.setTitle(R.string.dialog_title_info);
			// The fragment-level setCancelable(false) below takes precedence over this builder
			// setting when the fragment shows the dialog.
			infoBuilder.setCancelable(true);
			// Advances to the HINTS dialog as a new AppDialog, so the user sees INFO then HINTS.
			infoBuilder.setPositiveButton(R.string.next, new OnClickListenerNext(HINTS));
			infoBuilder.setIcon(R.drawable.ic_launcher);
			thisAppDialog.setCancelable(false);
			result=infoBuilder.create();
			break;
		case HINTS:
			LayoutInflater inflater3=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View hintsContents=inflater3.inflate(R.layout.dialog_webview, null);
			WebView hintsText=(WebView)hintsContents.findViewById(R.id.dialog_text_below_image);
			hintsText.loadDataWithBaseURL(null, getString(R.string.dialog_html_hints),
					"text/html", "UTF-8", null);
			AlertDialog.Builder hintBuilder=new AlertDialog.Builder(getActivity());
			hintBuilder.setTitle(R.string.dialog_title_hints);
			hintBuilder.setView(hintsContents);
			hintBuilder.setCancelable(true);
			hintBuilder.setIcon(R.drawable.ic_launcher);
			hintBuilder.setPositiveButton(R.string.ok, new OnClickListenerDismiss());
			thisAppDialog.setCancelable(false);
			result=hintBuilder.create();
			break;
		case WHATNEW:
			LayoutInflater inflater4=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View whatsNewContents=inflater4.inflate(R.layout.dialog_webview, null);
			WebView whatsNew=(WebView)whatsNewContents.findViewById(R.id.dialog_text_below_image);
			whatsNew.loadDataWithBaseURL(null, getString(R.string.dialog_whats_new), "text/html", "UTF-8", null);
			AlertDialog.Builder whatsNewBuilder=new AlertDialog.Builder(getActivity());
			whatsNewBuilder.setTitle(R.string.dialog_title_whats_new);
			whatsNewBuilder.setIcon(R.drawable.ic_launcher);
			whatsNewBuilder.setView(whatsNewContents);
			// Unlike the other screens, the fragment stays cancelable here. Leaving this dialog
			// any way other than this button skips HINTS.
			whatsNewBuilder.setNegativeButton(R.string.ok, new OnClickListenerNext(HINTS));
			result=whatsNewBuilder.create();
			break;
		case PROGRESS:
			ProgressDialog pd=new ProgressDialog(getActivity());
			result=pd;
			pd.setTitle(R.string.dialog_title_database_update);
			pd.setMessage(getString(R.string.dialog_database_update));
			pd.setCancelable(false);
			// Indeterminate and non-cancelable: the spinner stays until code dismisses this
			// fragment.
			pd.setIndeterminate(true);
			thisAppDialog.setCancelable(false);
			break;
		default:
			// Unknown ids behave like GIVEN_DIALOG and return whatever show(fm, Dialog) stored,
			// possibly null.
			result=mDialog; // for non-standardized dialogs
		}
		return result;
	}


	/* listeners for the buttons */
	public final class OnClickListenerPhoneSettings implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// Request code 0 is passed to startActivityForResult.
			startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0); //open settings on press
		}
	}

	/**
	 * Dismissing a dialog this way should be a neutral action, like pressing 
	 * "ok" or "continue," as opposed to pressing "skip" for the eula/intros.
	 */
	public final class OnClickListenerDismiss implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// Dismisses through the fragment rather than the DialogInterface, so the fragment is
			// removed from the FragmentManager too.
			thisAppDialog.dismiss();
		}
	}

	public final class OnClickListenerConfirmReadIntro implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// The flag is written after dismissing. getActivity() must still be non-null here,
			// which holds while the click is handled.
			thisAppDialog.dismiss();
			// getPreferences() is scoped to the hosting Activity. Code checking "intro_read" must
			// read the same Activity's preferences.
			SharedPreferences.Editor storage=getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			storage.putBoolean("intro_read", true);
			// apply() writes asynchronously, so a reader immediately afterwards in the same
			// process still sees the new value in memory.
			storage.apply();
		}
	}

	public final class OnClickListenerNext implements DialogInterface.OnClickListener
	{
		int nextDialogId;
		public OnClickListenerNext(int nextDialog)
		{
			nextDialogId=nextDialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// The current fragment is dismissed before the next one is shown under tag "NEXT", so
			// only one AppDialog is on screen.
			thisAppDialog.dismiss();
			AppDialog nextDialog=AppDialog.newInstance(nextDialogId);
			nextDialog.show(getActivity().getFragmentManager(), "NEXT");
		}
	}

	public final class OnClickListenerExitApp implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// finish() alone would leave the process alive. System.exit(0) then ends it, so
			// declining the EULA stops the whole app.
			getActivity().finish();
			System.exit(0);
		}
	}

	public final class OnClickListenerConfirmReadEULA implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			thisAppDialog.dismiss();
			SharedPreferences.Editor storage=getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			// The "eulav1_read" key is tied to this agreement text. A different key would make
			// every user see the agreement again.
			storage.putBoolean("eulav1_read", true);
			storage.apply();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// dismiss the dialog when the fragment is paused
		thisAppDialog.dismiss();
	}	


} // ends class definition

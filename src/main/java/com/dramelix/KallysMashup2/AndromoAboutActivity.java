package com.dramelix.KallysMashup2;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	private static final String TAG = "AndromoAboutActivity";

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Without a toolbar only an error is logged; getSupportActionBar then returns whatever bar
		// the theme gives, and a null result skips the setup below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e(TAG, "Could not find toolbar in layout.");
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.show();
			bar.setDisplayUseLogoEnabled(false);
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			// The title is the about_dialog_title format string with the app name filled in.
			bar.setTitle(getString(R.string.about_dialog_title,
					getString(R.string.app_name)));
		}

		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null) {
			// Html.fromHtml lets markup in the format string render; the version name comes from
			// ActivityLauncher.
			appVersion.setText(Html.fromHtml(getString(
					R.string.about_dialog_app_version,
					ActivityLauncher.getVersionName(this))));
		}

		TextView developer = (TextView) findViewById(R.id.app_developer);
		if (developer != null) {
			// The name is wrapped in bold tags, which Html.fromHtml renders; the row is set
			// visible once its text is in place.
			developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
					"<b>Example Developer</b>")));
			developer.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version,
					"5.1.2/476"));
		}

		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright,
					"2019"));
		}

		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			// The analytics notice is shown only while Analytics reports enabled; otherwise GONE
			// removes it from the layout entirely.
			analyticsNotice.setVisibility(
					Analytics.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}
		// The separator is shown, but the branding text, logo, banner and custom text are all set
		// to GONE, so none of them take space.
		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}
		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}
		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the activity; the item still passes to super so any other item
		// gets default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// the screen name is built but not reported anywhere
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

/*
 * Shows the recipients for one audit's report and asks the server to email the report to the ones
 * the user picks. onCreate reads the audit code, stage and colour from the intent, shows a
 * progress box and starts GetEmailsList. GetEmailsList posts the audit code, loads the audit
 * picture and inflates one row per recipient into llEmails, storing the recipient Id in the row
 * checkbox's content description. The row listeners and checkAll keep cbCheckAll in step with the
 * rows. email() joins the ticked Ids and the typed addresses and passes them to SendEmail, which
 * closes the screen when the server answers OK.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailReport extends HeaderFooter
{
    /**
     * Set once in onCreate from the "AuditCode" extra and sent with both server requests.
     */
    private String
            sAuditCode;
    /**
     * Replaced each time a request starts; whichever task finishes dismisses the box held here at
     * that moment.
     */
    private ProgressBox
            pbLoading;
    /**
     * Attached to each row's name and email text, so tapping the text toggles that row's checkbox.
     */
    View.OnClickListener
            toggleCheckBox = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag is the row's cbPerson, set when GetEmailsList builds the row.
                    CheckBox checkBox = (CheckBox)((TextView)v).getTag();
                    checkBox.setChecked(!checkBox.isChecked());

                    // After a tick, cbCheckAll turns on only if every row is now ticked. With 3
                    // rows and 2 ticked, the loop stops at the unticked row and cbCheckAll is
                    // turned off.
                    if (checkBox.isChecked()) {
                        LinearLayout llEmails = findViewById(R.id.llEmails);
                        int iChecked = 1;

                        for (int i = 0; i < llEmails.getChildCount(); i++) {
                            CheckBox cb = ((TableLayout) llEmails.getChildAt(i)).findViewById(R.id.cbPerson);

                            if (!cb.isChecked()) {
                                iChecked = 0;
                                break;
                            }
                        }

                        if (iChecked == 1)
                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(true);
                        else
                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                    } else {
                        ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                    }
                }
            },
            toggleCheckAll = new View.OnClickListener()
            {
                // Attached to each row's cbPerson. By the time it runs the tap has already flipped
                // the box, so v holds the new state, and cbCheckAll is recomputed the same way as
                // above.
                @Override
                public void onClick(View v)
                {
                    if (((CheckBox)v).isChecked()) {
                        LinearLayout llEmails = findViewById(R.id.llEmails);
                        int iChecked = 1;

                        for (int i = 0; i < llEmails.getChildCount(); i++) {
                            CheckBox cb = ((TableLayout) llEmails.getChildAt(i)).findViewById(R.id.cbPerson);

                            if (!cb.isChecked()) {
                                iChecked = 0;
                                break;
                            }
                        }

                        if (iChecked == 1)
                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(true);
                        else
                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                    } else {
                        ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.email_report);

        // An empty App.sUser closes the screen.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        ((ImageView)findViewById(R.id.ivReports)).setImageResource(R.drawable.reports2);

        Intent intent = getIntent();
        this.sAuditCode = intent.getStringExtra("AuditCode");
        // Stage and colour only style the header; the colour string must be a format
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        String sAuditStage = intent.getStringExtra("AuditStage");
        String sColor = intent.getStringExtra("Color");

        ((TextView)findViewById(R.id.tvAuditCode)).setText(this.sAuditCode);
        ((TextView)findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView)findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));

        if (this.sAuditCode == null || this.sAuditCode.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Invalid Request. Please re-try", Toast.LENGTH_LONG).show();
            finish();
        }

        // Stays on screen until GetEmailsList's onPostExecute dismisses it.
        this.pbLoading = ProgressBox.show(this);

        new GetEmailsList().execute();
    }

    /**
     * Runs on every return to the screen. It closes the screen when no user is set; a missing
     * connection only produces a warning.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (App.sUser.equalsIgnoreCase(""))
            finish();

        if (!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    /**
     * Takes a View so it can be bound as a click handler.
     */
    public void email(View view)
    {
        LinearLayout llEmails = findViewById(R.id.llEmails);
        String sOthers = ((EditText) findViewById(R.id.etOthers)).getText().toString(), sUsers = "";

        for (int i = 0; i < llEmails.getChildCount(); i++)
        {
            CheckBox cb = ((TableLayout) llEmails.getChildAt(i)).findViewById(R.id.cbPerson);

            if (cb.isChecked())
            {
                // A comma is added only before the second and later Ids, so ticked rows with Ids 4
                // and 9 give "4,9".
                sUsers = sUsers.equalsIgnoreCase("") ? sUsers : sUsers + ",";
                sUsers += cb.getContentDescription().toString();
            }
        }

        // At least one ticked row or some typed text is needed; the typed text is not checked
        // further.
        if (sUsers.equalsIgnoreCase("") && sOthers.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select at-least one Recipient", Toast.LENGTH_LONG).show();
        } else {
            ((Button) findViewById(R.id.btnEmail)).setEnabled(false);

            this.pbLoading = ProgressBox.show(this);

            // SendEmail reads params[0] as the Id list and params[1] as the typed addresses.
            new SendEmail().execute(sUsers, sOthers);
        }
    }

    /**
     * Ticks or clears every row, as the "check all" box's own tap left it.
     */
    public void checkAll(View view)
    {
        LinearLayout llEmails = findViewById(R.id.llEmails);

        for (int i = 0; i < llEmails.getChildCount(); i++)
        {
            CheckBox cb = ((TableLayout) llEmails.getChildAt(i)).findViewById(R.id.cbPerson);
            cb.setChecked(((CheckBox) view).isChecked());
        }
    }

    /* Get the Audit Picture and the Email Recipients */
    private class GetEmailsList extends AsyncTask<Void, Void, String>
    {
        /**
         * Offline returns "", and new JSONObject("") then throws JSONException in onPostExecute,
         * which shows the generic error toast.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            if (!Common.checkInternetConnection(getBaseContext()))
            {
                return "";
            } else
            {
                ContentValues data = new ContentValues();
                data.put("AuditCode", sAuditCode);

                return API.POST("quonda/audit-emails.php", data);
            }
        }

        @Override
        protected void onPostExecute(String sJSON)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(sJSON);

                // Any Status other than OK shows the server's Message and leaves the list empty.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    JSONObject jAudit = jsonObject.getJSONObject("Audit");
                    JSONArray jEmails = jsonObject.getJSONArray("Emails");

                    String sPicture = jAudit.getString("Picture");

                    // The load is skipped for an empty path or one containing default.jpg, so
                    // ivPicture and tvMessage keep their layout state.
                    if (!sPicture.equalsIgnoreCase("") && !sPicture.contains("default.jpg")) {
                        // Keying the cache on the URL string means a changed path forces a fresh
                        // load, while a reduced-size thumbnail (0.2 of full size) shows first.
                        GlideApp.with(EmailReport.this).load(sPicture)
                                .signature(new ObjectKey(sPicture))
                                .thumbnail(0.2f)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .listener(new RequestListener<Drawable>() {
                                    // Returning false lets Glide carry on with its usual failure
                                    // handling after tvMessage is shown.
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        ((TextView) findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        ((TextView) findViewById(R.id.tvMessage)).setVisibility(View.GONE);
                                        // Returning false lets Glide still place the image into
                                        // ivPicture.
                                        return false;
                                    }
                                })
                                .into((ImageView) findViewById(R.id.ivPicture));
                    }

                    // A response with no recipients closes the screen, since there would be
                    // nothing to choose.
                    if (jEmails.length() == 0)
                    {
                        Toast.makeText(getBaseContext(), "No Recipent Found", Toast.LENGTH_LONG).show();

                        finish();
                    }
                    else
                    {
                        LinearLayout llEmails = findViewById(R.id.llEmails);
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        for (int i = 0; i < jEmails.length(); i++)
                        {
                            // Inflated without a parent and then added to llEmails, so each row
                            // becomes one child that the loops in this class walk by index.
                            View vEntry = vi.inflate(R.layout.email_report_person, null);
                            llEmails.addView(vEntry);

                            ((TextView) vEntry.findViewById(R.id.tvName)).setText(jEmails.getJSONObject(i).getString("Name"));
                            ((TextView) vEntry.findViewById(R.id.tvEmail)).setText("(" + Html.fromHtml("<small>" + jEmails.getJSONObject(i).getString("Email") + "</small>") + ")");
                            ((CheckBox) vEntry.findViewById(R.id.cbPerson)).setContentDescription(jEmails.getJSONObject(i).getString("Id"));

                            ((TextView) vEntry.findViewById(R.id.tvName)).setTag((CheckBox) vEntry.findViewById(R.id.cbPerson));
                            ((TextView) vEntry.findViewById(R.id.tvEmail)).setTag((CheckBox) vEntry.findViewById(R.id.cbPerson));

                            ((TextView) vEntry.findViewById(R.id.tvName)).setOnClickListener(toggleCheckBox);
                            ((TextView) vEntry.findViewById(R.id.tvEmail)).setOnClickListener(toggleCheckBox);

                            ((CheckBox) vEntry.findViewById(R.id.cbPerson)).setOnClickListener(toggleCheckAll);
                        }

                    }
                }
                else
                {
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Kept in its own try so the progress box is dismissed after success, a server error
            // or a parse failure alike; any exception while dismissing is ignored.
            try
            {
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception ignored) {}
        }
    }

    /* Send the Email to the Users */
    private class SendEmail extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // As in GetEmailsList, offline gives "", which lands in the JSONException branch and
            // re-enables the button.
            if (!Common.checkInternetConnection(getBaseContext()))
            {
                return "";
            } else
            {
                ContentValues data = new ContentValues();
                data.put("AuditCode", sAuditCode);
                // "Users" is the comma-joined Id list, possibly empty; "Others" is the typed text
                // exactly as entered.
                data.put("Users", params[0]);
                data.put("Others", params[1]);

                return API.POST("quonda/email-qa-report.php", data);
            }
        }

        @Override
        protected void onPostExecute(String sJSON)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(sJSON);

                // On OK the server's message is shown and the screen closes; otherwise the button
                // is re-enabled so the user can retry.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                    finish();
                }
                else {
                    ((Button) findViewById(R.id.btnEmail)).setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e)
            {
                ((Button) findViewById(R.id.btnEmail)).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Dismissed here on every outcome, as in GetEmailsList.
            try
            {
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception ignored) {}
        }
    }
}

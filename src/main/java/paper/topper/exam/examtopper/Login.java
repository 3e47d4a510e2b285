/*
 * Signs a user in by reading a mobile number and password from the form and the device ID from the
 * telephony service, then posting all three to the server's login endpoint through a shared Volley
 * queue. onCreate builds the progress dialog and asks for the phone-state permission. login checks
 * the input and only then calls submitLogin. The listener of submitLogin runs later, parses the
 * JSON reply, stores the user in the local database and opens the start-up screen. The fields
 * mobile, pass and imie are set by login before submitLogin and are read afterwards by getParams
 * when Volley builds the request body.
 */
package paper.topper.exam.examtopper;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import torvirix.gmal.cm.JsonBilder;

public class Login extends AppCompatActivity {

     EditText et_mobilenumber,et_poassword;
    /**
     * These hold the values from the most recent login tap. getParams reads them only when Volley
     * encodes the request, which happens after this tap.
     */
    String mobile,pass,imie;
    /**
     * One dialog is reused for every request. It is shown when a request is queued and dismissed
     * in each branch of both listeners.
     */
    ProgressDialog progress ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_mobilenumber=findViewById(R.id.et_mobilenumber);
        et_poassword=findViewById(R.id.et_password);

        progress = new ProgressDialog(Login.this);
        progress.setMessage("Please Wait ... ");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // Asks up front so the device ID can be read at the first tap. If the user refuses, login
        // asks again each time the ID comes back empty.
        if (!isReadPhoneStateAllowed()) {
            requestPhoneStatePermission();
        }

    }

    /**
     * Checks run in a fixed order. The device ID comes first, then the empty-field checks, and the
     * request is sent only when both fields are non-empty.
     */
    public void login(View view){
        try {
            mobile=et_mobilenumber.getText().toString().trim();
            pass=et_poassword.getText().toString().trim();

            TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getDeviceId can throw when the permission is missing, or return null, which makes
            // toString throw. Both cases land in the catch and leave an empty ID.
            try {
                imie=mngr.getDeviceId().toString().trim();
            } catch (Exception e) {
                imie="";
            }

            // An empty device ID blocks login entirely. The form fields are not checked in that
            // case.
            if (imie.toString().trim().equals(""))
            {
                if (!isReadPhoneStateAllowed()) { requestPhoneStatePermission();}
                Toast toast = Toast.makeText(Login.this,"IMEI Number Not Getting... Please Check Device Permission.. ", Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                // Each field is checked on its own, so that every blank field gets its own error
                // marker. For example, if both are blank, both markers appear and then the toast
                // below is shown.
                if (mobile.trim().equals(""))
                {
                    et_mobilenumber.setError("Missing Mobile number");
                }
                if (pass.trim().equals(""))
                {
                    et_poassword.setError("Missing Password");
                }

                if (!mobile.trim().equals("") && !pass.trim().equals("") )
                {
                    submitLogin();
                }
                else {
                    Toast toast = Toast.makeText(Login.this,"Please Enter All Details", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        }catch (Exception e)
        {
            // Catches any failure while reading the form or the telephony service, so a tap shows
            // a toast instead of ending the activity.
            Toast toast = Toast.makeText(Login.this,"Error for Login Please Check Details", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Opens the registration screen and keeps this one on the back stack, so closing Signup
     * returns here.
     */
    public void signup(View view)
    {
        try {
            Intent i= new Intent(Login.this,Signup.class);
            startActivity(i);

        }catch (Exception e)
        {

        }
    }

    /**
     * Returns as soon as the request is queued. The outcome arrives later on one of the two
     * listeners. The URL is the host name from JsonBilder with the endpoint name appended.
     */
    public void submitLogin()
    {
        try {
            JsonBilder jb = new  JsonBilder();

            String appURL = jb.getHostName()+"checkLogin.php";
            progress.show();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, appURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        // The reply is sorted by its text. The two known messages are shown as
                        // they arrive, and any other reply is taken to be a JSON array.
                        if (response.contains("Anather Device is Registered"))
                        {
                            Toast.makeText(Login.this,""+response, Toast.LENGTH_SHORT).show();
                            progress.dismiss();
                        }
                        else if (response.contains("Invalid"))
                        {
                            Toast.makeText(Login.this,""+response, Toast.LENGTH_SHORT).show();
                            progress.dismiss();
                        }
                        else
                        {
                            String sid="",sname="",smobile="",semail="";
                            // Dismissing before parsing means a malformed reply, which throws into
                            // the catch below, does not leave the spinner showing.
                            progress.dismiss();
                            JSONArray jsonArray = new JSONArray(response.trim());

                            // Each element overwrites the four values, so with several elements
                            // the last one wins. An empty array leaves all four as empty strings.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                sname= jsonObject.getString("sname");
                                smobile= jsonObject.getString("mobile");
                                semail= jsonObject.getString("email");
                                sid= jsonObject.getString("");
                            }

                            MyDb mydb = new MyDb(Login.this);
                            // The start-up screen opens only if the local write reports success.
                            // Otherwise nothing visible happens and this screen stays open.
                            if(mydb.updateUser(sid,smobile,"12345",sname,"0",semail,"1"))
                            {
                                Log.i("LocalDB Result","Success");
                                Intent intent = new Intent(Login.this, StartUp.class);
                                startActivity(intent);
                            }
                        }

                    }catch (Exception e)
                    {
                        // Any parse failure is reported as an invalid user. This includes a
                        // non-JSON reply that matched neither known message.
                        Toast.makeText(Login.this,"Invalid User", Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    Toast.makeText(Login.this,"Error : TO Login Details ", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("", mobile);
                    params.put("pass", pass);
                    params.put("imie", imie);

                    return params;
                }
            };

            // Each attempt waits up to 15000 ms, using Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new  DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getmInstance(Login.this).addToRequestque(stringRequest);


        } catch (Exception e) {
            Toast.makeText(Login.this,"Error :  Update Event Details", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether READ_PHONE_STATE is granted right now. Both onCreate and login use it to
     * decide whether to ask again.
     */
    private boolean isReadPhoneStateAllowed()
    {
        // Get the current state of the permission
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE)) {
        }

        // 222 is the request code. The user's answer takes effect at the next login tap, which
        // reads the device ID again.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},222);

    }

}

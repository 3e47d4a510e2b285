/*
 * Registers a new account. onCreate reads the device ID and closes the screen straight away if
 * none can be had. The login handler requires all four fields to be filled and the mobile number
 * to be exactly ten characters, then calls submitSignup. submitSignup posts name, password,
 * mobile, email and device ID to the server's user-creation endpoint. The reply text is always
 * shown, and a reply containing "Successfully" closes the screen, returning to the one that opened
 * it. As in Login, the string fields are captured at the tap and read later by getParams when
 * Volley builds the request.
 */
package paper.topper.exam.examtopper;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import torvirix.gmal.cm.JsonBilder;

public class Signup extends AppCompatActivity {

    private TextView textView6, textView5, textView4, textView3, textView33, textView32, textView2;
    private Button button;
    private RelativeLayout activitysignup;
    private EditText etpassword, etmobilenumber, etemail, etfname;
    private ImageButton imageButton3;
    /**
     * imie is set once in onCreate. The other four are refreshed on every tap.
     */
    String fname,email,mobile,pass,imie;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        activitysignup = findViewById(R.id.activity_signup);
        textView2 = findViewById(R.id.textView2);
        textView6 = findViewById(R.id.textView6);
        button = findViewById(R.id.button);
        textView5 = findViewById(R.id.textView5);
        etpassword = findViewById(R.id.et_password);
        textView4 = findViewById(R.id.textView4);
        etmobilenumber = findViewById(R.id.et_mobilenumber);
        textView3 = findViewById(R.id.textView3);
        etemail = findViewById(R.id.et_email);
        textView33 = findViewById(R.id.textView33);
        etfname = findViewById(R.id.et_fname);
        textView32 = findViewById(R.id.textView32);
        imageButton3 = findViewById(R.id.imageButton3);

        progress = new ProgressDialog(this);
        progress.setMessage("Please Wait ... ");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // The device ID is read the same way as in Login. A thrown exception or a null result both
        // end up as an empty string.
        TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            imie=mngr.getDeviceId().toString().trim();
        } catch (Exception e) {
            imie="";
        }

        // Without a device ID the user cannot register at all. finish only schedules the close, so
        // the toast below still appears.
        if (imie.toString().trim().equals(""))
        {
            finish();
            Toast toast = Toast.makeText(Signup.this,"IMEI Number Not Getting... Please Check Device Permission.. ", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Despite its name, this handler submits a registration. The empty-field check comes before
     * the length check. For example, a blank email gives "Please Enter All Details ...", while a
     * filled form with "98765" gives "Mobile Number Invalid".
     */
    public void login(View view) {

        try {
            fname=etfname.getText().toString().trim();
            email=etemail.getText().toString().trim();
            mobile=etmobilenumber.getText().toString().trim();
            pass=etpassword.getText().toString().trim();

            if (!fname.trim().equals("") && !pass.trim().equals("") && !email.trim().equals("") && !mobile.trim().equals("") ) {
                // The length is counted on the trimmed text in characters, so any ten characters
                // pass, not only ten digits.
                if (mobile.length() == 10) {
                    submitSignup();
                } else {
                    Toast toast = Toast.makeText(Signup.this,"Mobile Number Invalid", Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {

                Toast toast = Toast.makeText(Signup.this,"Please Enter All Details ...", Toast.LENGTH_LONG);
                toast.show();
            }


        } catch (Exception e) {
        }

        }

    /**
     * Returns once the request is queued. The reply is handled later on a Volley listener. The URL
     * is the JsonBilder host name followed by the endpoint name.
     */
    public void submitSignup()
    {
        try {
            JsonBilder jb = new  JsonBilder();

            String appURL = jb.getHostName()+"createUser.php";
            progress.show();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, appURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        // Every reply, including failure messages, is shown as it arrives. Only a
                        // reply containing "Successfully" closes the screen.
                        Toast.makeText(Signup.this,""+response, Toast.LENGTH_SHORT).show();

                        progress.dismiss();
                        if (response.contains("Successfully"))
                        {
                            finish();
                        }

                    }catch (Exception e)
                    {

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed first so that it cannot outlive the failed request.
                    // The Volley error is shown to the user and its message is logged.
                    progress.dismiss();
                    Toast.makeText(Signup.this,"Error : TO Update Event Details "+error, Toast.LENGTH_SHORT).show();
                    Log.i("Error Shows",""+error.getMessage());
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // These keys make up the form body sent to the endpoint. imie comes from
                    // onCreate, and the rest come from the latest tap.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("fname", fname);
                    params.put("password", pass);
                    params.put("mobile", mobile);
                    params.put("email", email);
                    params.put("imie", imie);


                    return params;
                }
            };

            // Each attempt waits up to 15000 ms, using Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getmInstance(Signup.this).addToRequestque(stringRequest);


        } catch (Exception e) {
            Toast.makeText(Signup.this,"Error :  Update Event Details", Toast.LENGTH_SHORT).show();
        }
    }

}

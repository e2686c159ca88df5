/*
 * Signs a user in with a username and password or, once enabled, with a biometric prompt, and does
 * not try the password login until the device has a location fix. onCreate reads the stored user
 * row through DatabaseHandler, applies the saved language, wires the buttons and starts a
 * GoogleApiClient whose callbacks fill mCurrentLocation, mLatitude and mLongitude. The login
 * click, FingerConnect and the register button all read those coordinates and send them on.
 * UserLoginTask, FingerConnect and GetPass call UserFunctions off the UI thread and write a
 * numeric result code, which their onPostExecute methods map to a dashboard launch, an error
 * banner, a toast or a dialog. Most dialogs go through the shared alertDialog and dialog fields,
 * so each new one first dismisses whatever is already showing.
 */
package com.valretra.jtaimerais;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.DatabaseHandler;
import library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private TextView connect;
    // Les objets UI
    // UI references
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView,mLoginFormView;
    String exception;
    String incorrectusers,emailpasbon,cetemailpasbon,nousnepouvonspas,compteinvalide,pasfound;
    String nointernet,emailincorrect,sendnewpass,serverpb,emailnotlinked,emailnotsent,cannotgetgps,internetpb;
    String emptyusername,cannotinitalise,devicenotsupport,cancel,scanfinger,connecting,done;
    String youremail,youremailhint,update,termine,verifierboite;
    String facedetection,mailvide;
    private Button LoginB;
    private Button btnLinkToRegister;
    protected Button actifbutton;
    private TextView progresstext;
    LinearLayout errarr;
    Animation filteranim;
    LinearLayout errcont;
    TextView loger;
    private Button registerbutton;
    AlertDialog.Builder alertDialog;
    protected String onemoretime;
    String mustgpsactivate,mustgpsactivateandclick,recognized;
    String emptypassword,blockedaccount,cannotrecognize,olderversion,pleasewait_content,pleasewait_title,emailreceived;
    String ok, disableaccount;
    String nofinger;


    private RelativeLayout mBoxprogress;
    private Switch fingerswitch;
    private Button passoublie;
    private Button mGoToSettingsBtn;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;


    private TableLayout langbox;
    String dataerror;


    /**
     * Non-null only while a password login is running; attemptLogin returns early when it is set,
     * so repeated taps or IME actions never start two tasks, and onPostExecute and onCancelled set
     * it back to null.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Result code shared by UserLoginTask and FingerConnect: 1 success, 100 blocked, 300 disabled,
     * 5 or 0 other refusals, 2 unreadable reply, 3 server unreachable. The onPostExecute methods
     * read this field as well as their own parameter.
     */
    private int responseCode = 0;
    /**
     * 1 while the email or password field has focus, 0 after they lose it; only the two focus
     * listeners in onCreate write it.
     */
    private int focused=0;

    protected Boolean mRequestingLocationUpdates;
    protected Boolean mBackground;
    protected double mLongitude;
    protected Location mCurrentLocation;
    protected double mLatitude;
    protected String mLastUpdateTime;
    protected String theemail;
    /**
     * With a 20000 ms interval, the fastest interval below works out to 10000 ms, so the fused
     * provider may deliver fixes every 10 to 20 seconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 20000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Row from DatabaseHandler.getUserDetails: index 0 is read as the saved username, 3 as the
     * language and 5 as the biometric setting.
     */
    private String[] user;
    /**
     * Bundle keys written in onSaveInstanceState and read back in updateValuesFromBundle; the two
     * methods must use the same names.
     */
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected LocationRequest mLocationRequest;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Sent to the dashboard as the "mIsPremium" extra; onCreate sets it from the launching intent,
     * and a successful login replaces it with the server's "isgold" value.
     */
    protected String mIsPremium = "0";
    /**
     * mSwicth holds the biometric setting: 1 means prompt on resume, 2 means turned off, 0 means
     * never set.
     */
    int hasLocationPermission=0, mSwicth = 0;
    // variable pour récupérer le language
    // variable to take the selected language
    String getlangue;
    UserFunctions userFunction;
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * resu counts the location polls made in checkLocationRights; PoPGPS reads the returned value
     * to decide whether the fix was found.
     */
    LocationManager locationManager;int resu = 0;
    DatabaseHandler dbHandler;
    AlertDialog dialog;
    /**
     * Saved username from the local database; an empty value hides the biometric controls, and
     * FingerConnect sends it as the login name.
     */
    private String myusername = "";
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.valretra.jtaimerais",
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        // on récupère l'information sauvegardée dans la base de données
        // on récupère aussi si l'utilisateur à choisi d'activer la détection faciale ou pas
        // Get the info from the database
        // Get if the user has activated the facial detection or not
        dbHandler = new DatabaseHandler(getApplicationContext());
        // The stored row is read before any view exists because the language in index 3 must be
        // applied before setContentView inflates the layout.
        user = dbHandler.getUserDetails();
        myusername = user[0];
        int issaved = 0;
        // The biometric flag maps as follows: "1" gives 1; any value longer than one character
        // gives 2 and is saved back as "2" (for example "12" gives 2); a single other character is
        // parsed, so "2" gives 2; null or empty gives 0.
        if (user[5].equals("1")) issaved = 1;
        else if (user[5] != null && ! user[5].isEmpty()) {
            if (user[5].length() > 1) {
                issaved = 2;
                dbHandler.updateFinger("2");
            }
            else issaved= Integer.parseInt(user[5]);
        }
        else if (user[5] == null || user[5].isEmpty()) issaved = 0;


        // If no language was stored, the app's default language resource is used, so the locale
        // comparison below always has a value.
        getlangue = user[3];
        if (getlangue == null) {
            getlangue = getString(R.string.mainlang);
        }
        //fin langue

        if (!getResources().getConfiguration().locale.toString().equals(getlangue)) {
            Locale locale = new Locale(getlangue);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // Inflated after the locale update, so every string in the layout comes from the chosen
        // language's resources.
        setContentView(R.layout.login);

        getSupportActionBar().hide();

        //début gps localisation
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //end gps

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the fine and coarse location permissions are requested at
            // startup. The result of the request comes back later; the second check right after
            // reads the grant state as it is at that moment.
            hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }




        userFunction = new UserFunctions();

        connect = findViewById(R.id.connect);

        registerbutton = findViewById(R.id.btnLinkToRegister);
        // Les components d'UI pour connecter
        // UI components to login
        mPasswordView = findViewById(R.id.password);
        mEmailView = findViewById(R.id.login);
        btnLinkToRegister =  findViewById(R.id.btnLinkToRegister);

        passoublie =  findViewById(R.id.passoublie);

        LoginB =  findViewById(R.id.email_sign_in_button);



        errarr = findViewById(R.id.errarr);
        errcont = findViewById(R.id.errcont);
        // The error banner stays hidden until one of the show* methods makes it visible.
        errarr.setVisibility(View.GONE);
        errcont.setVisibility(View.GONE);


        loger = findViewById(R.id.loger);

        // For Arabic the two input fields are right-aligned so typed text starts from the right
        // edge.
        if (getlangue.equals("ar")) {
            mEmailView.setGravity(Gravity.RIGHT);
            mPasswordView.setGravity(Gravity.RIGHT);
        }


       // Every user-facing message is loaded once here into a field, so the tasks and dialogs
       // later show text in the language set above.
       facedetection = getString(R.string.facedetection);
        connect.setText(R.string.connect_title);
        onemoretime = getString(R.string.onemoretime);
        mEmailView.setHint(R.string.connect_username);
        mPasswordView.setHint(R.string.connect_password);
        LoginB.setText(R.string.connect_title);
        passoublie.setText(R.string.connect_forgotten);
        btnLinkToRegister.setText(R.string.connect_signupl);
        emptyusername = getString(R.string.empty_username);
        emptypassword = getString(R.string.empty_password);
        incorrectusers = getString(R.string.identifiers_incorrect);
        disableaccount = getString(R.string.disabled_account);
        blockedaccount = getString(R.string.blocked_account);
        nointernet = getString(R.string.nointernet);
        connecting = getString(R.string.connecting);
        youremail = getString(R.string.youremail);
        youremailhint = getString(R.string.youremailhint);
        update = getString(R.string.update);
        cancel = getString(R.string.cancel);
        done = getString(R.string.done);
        sendnewpass = getString(R.string.sendnewpass);
        internetpb = getString(R.string.internetpb);
        exception = getString(R.string.exception);
        serverpb = getString(R.string.serverpb);
        emailnotlinked = getString(R.string.emailnotlinked);
        emailincorrect = getString(R.string.emailincorrect);
        dataerror = getString(R.string.dataerror);
        emailnotsent = getString(R.string.emailnotsent);

        ok = getString(R.string.ok);

        pleasewait_title = getString(R.string.pleasewait_title);
        pleasewait_content = getString(R.string.pleasewait_content);
        emailreceived = getString(R.string.emailreceived);


        cannotinitalise = getString(R.string.cannotinitalise);
        cannotrecognize = getString(R.string.cannotrecognize);
        recognized = getString(R.string.recognized);
        olderversion = getString(R.string.olderversion);
        nofinger = getString(R.string.nofinger);
        devicenotsupport = getString(R.string.devicenotsupport);
        mustgpsactivate = getString(R.string.mustgpsactivate);
        mustgpsactivateandclick = getString(R.string.mustgpsactivateandclick);
        scanfinger = getString(R.string.scanfinger);
        cannotgetgps = getString(R.string.cannotgetgps);
        termine = getString(R.string.done);
        verifierboite = getString(R.string.verifierboite);
        emailpasbon = getString(R.string.emailpasbon);
        cetemailpasbon = getString(R.string.emailincorrect);
        mailvide = getString(R.string.mailvide);
        nousnepouvonspas = getString(R.string.nousnepouvonspas);
        compteinvalide = getString(R.string.compteinvalide);
        pasfound = getString(R.string.pasfound);



        //début animation
        // Container layout in the background - the filter list

        RelativeLayout loadingLayout =  findViewById(R.id.filtre);

       // The filter animation is attached only if the layout has the "filtre" container; its
       // listener methods do nothing.
       filteranim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.filter);
      if (loadingLayout != null) {
          loadingLayout.setAnimation(filteranim);
      }
        filteranim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }           });

//        fin animation

        if (LoginB != null) {
            // The login button starts location updates first, then picks one of three paths: with
            // a fix and GPS on it logs in; with no connected client or updates switched off it
            // shows the GPS dialog; otherwise it checks the permission and logs a "connected"
            // line.
            LoginB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //localisation


                    startLocationUpdates();
                    // Both a cached location and an enabled GPS provider are needed, because the
                    // login request carries mLongitude and mLatitude, which startLocationUpdates
                    // fills only under the same condition.
                    if (mCurrentLocation != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        attemptLogin();
                    }
                    else
                    if (!mGoogleApiClient.isConnected() || !mRequestingLocationUpdates) {
                        // Any dialog already on screen is dismissed before a new one is stored in
                        // the shared dialog field, so only the most recent one stays reachable.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setIcon(R.drawable.location);
                        alertDialog.setTitle("GPS Location");
                        alertDialog.setMessage(mustgpsactivate);
                        alertDialog.setNegativeButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        dialog = alertDialog.create();
                        dialog.show();
                    } else {
                        // When the permission is still missing, the dialog's OK button asks for it
                        // again rather than asking straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasLocationPermission = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                    alertDialog = new AlertDialog.Builder(LoginActivity.this);
                                alertDialog.setIcon(R.drawable.location);
                                alertDialog.setTitle("GPS Location");
                                alertDialog.setMessage(mustgpsactivate);
                                alertDialog.setNegativeButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                            }
                                        });

                                dialog = alertDialog.create();
                                dialog.show();

                            };
                            hasLocationPermission = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

                        }
                        Log.e("gps", "connected");
                    };
                }
            });
        }

        if (registerbutton != null) {
            registerbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //localisation

                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Registration also needs GPS on; when the provider is off, the user only
                        // gets the warning dialog and no screen is opened.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setIcon(R.drawable.location);
                        alertDialog.setTitle("GPS Location");
                        alertDialog.setMessage(mustgpsactivate);
                        alertDialog.setNegativeButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        dialog = alertDialog.create();
                        dialog.show();
                    } else {
                        // The coordinates are sent as strings built by concatenation, so with no
                        // fix yet they go as "0.0".
                        Intent i = new Intent(getApplicationContext(), com.valretra.jtaimerais.RegisterActivity.class);
                        i.putExtra("getlangue", "1");
                        // This put uses the same key as the line above, so only the language code
                        // reaches the register screen.
                        i.putExtra("getlangue", getlangue);
                        i.putExtra("latitude", "" + mLatitude);
                        i.putExtra("longitude", "" + mLongitude);
                        startActivity(i);
                    }
                }
            });
        }
        if (passoublie != null) {
            passoublie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                       // The keyboard is hidden first so the email dialog is not covered by the
                       // input method opened for the login form.
                       LoginActivity.this.hideSoftKeyboard(LoginActivity.this);

                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setTitle("Email Address");
                        final EditText input = new EditText(LoginActivity.this);
                        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        alertDialog.setView(input);

                        alertDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The typed address is kept in the theemail field because
                                        // GetPass reads it from there rather than taking a
                                        // parameter.
                                        theemail = input.getText().toString();
                                        if (theemail.length() > 0) {
                                            // An address that fails isEmailValid gets an error
                                            // dialog and no request is sent; an empty one gets the
                                            // mailvide dialog further down.
                                            if (!isEmailValid(theemail)) {
                                                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoginActivity.this);
                                                errorBuilder.setIcon(R.drawable.location);
                                                errorBuilder.setTitle(emailpasbon);
                                                errorBuilder.setMessage(cetemailpasbon);
                                                errorBuilder.setNegativeButton("ok",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                errorBuilder.create();
                                                errorBuilder.show();
                                            } else {
                                                // GetPass runs only for a non-empty address that
                                                // passed the pattern check.
                                                new GetPass().execute();
                                            }
                                        } else {
                                                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoginActivity.this);
                                            errorBuilder.setIcon(R.drawable.location);
                                            errorBuilder.setTitle(mailvide);
                                            errorBuilder.setMessage(nousnepouvonspas);
                                            errorBuilder.setNegativeButton("ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            errorBuilder.create();
                                            errorBuilder.show();
                                        }
                                    }
                                });

                        alertDialog.setNegativeButton(cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                        alertDialog.show();
                }
            });
        }

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        progresstext = findViewById(R.id.progresstext);
        mBoxprogress = findViewById(R.id.boxprogress);
        langbox  =  findViewById(R.id.langbox);
        actifbutton  =  findViewById(R.id.actifbutton);
        // The activate button starts disabled and the progress box hidden; PoPGPS turns both on
        // when GPS is off.
        actifbutton.setEnabled(false);
        mBoxprogress.setVisibility(View.GONE);
        // Tapping the background container hides the soft keyboard.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.hideSoftKeyboard(LoginActivity.this);
            }
        });

        // The IME action from the password field submits the form, either for the action id equal
        // to R.id.login or for IME_NULL, which the Enter key sends.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    focused = 0;
                } else {
                    focused = 1;
                }
            }
        });

        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (focused==1) focused = 0;
                } else {
                    focused = 1;
                }
            }
        });



        // These defaults are set before updateValuesFromBundle, so values saved before a
        // recreation take precedence over them.
        mRequestingLocationUpdates = true;
        mBackground = false;
        mLastUpdateTime = "";
        updateValuesFromBundle(savedInstanceState);
        // The client is built after the saved state is restored, so a restored location is already
        // in mCurrentLocation when onConnected checks it.
        buildGoogleApiClient();



        // With GPS off at startup, PoPGPS shows the activation prompt; with GPS on, the box stays
        // hidden and the button disabled.
        if (! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            PoPGPS();
        }
        else
        {
            actifbutton.setEnabled(false);
            mBoxprogress.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // Credentials passed in the "username" and "password" extras prefill the form only when
        // both are non-empty; one missing value leaves both fields blank.
        if (intent.hasExtra("username")) {

            String un = intent.getStringExtra("username");
            String pw = intent.getStringExtra("password");
            if (un != null && un.length() > 0 && pw != null && pw.length() > 0) {
                mEmailView.setText(un);
                mPasswordView.setText(pw);

            }
        }

        // Without the "mIsPremium" extra the value defaults to "1".
        if (intent.hasExtra("mIsPremium")) {
            mIsPremium = intent.getStringExtra("mIsPremium").toString();
        } else mIsPremium = "1";





        mSwicth = issaved;
        fingerswitch = findViewById(R.id.fingerswitch);
        if (fingerswitch != null) {
            // The switch is set before its listener is attached, so restoring the saved state does
            // not store the flag again or open the biometric prompt.
            if (mSwicth==1) {
                fingerswitch.setChecked(true);
            }


            fingerswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // Turning the switch on stores "1" and, only if that write reports success,
                    // shows the biometric prompt right away; turning it off stores "2" and sets
                    // mSwicth to 2, so onResume stops prompting.
                    if (isChecked) {
                        if (dbHandler.updateFinger("1")) {
                            BeginBiometric();
                        }
                    } else {
                        if (dbHandler.updateFinger("2")) mSwicth = 2;
                    }
                }
            });
        }


        mGoToSettingsBtn = findViewById(R.id.fingerprint);

        // Biometric login sends the saved username, so with none stored the switch and the
        // fingerprint button are hidden.
        if (myusername == null || myusername.isEmpty()) {
            fingerswitch.setVisibility(View.GONE);
            mGoToSettingsBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Reports true only when BiometricManager returns BIOMETRIC_SUCCESS for the BIOMETRIC_WEAK
     * authenticator class; any other status, such as no enrolled biometrics or no hardware, gives
     * false.
     */
    private boolean canAuthenticateWithStrongBiometrics() {
        BiometricManager biometricManager = BiometricManager.from(this);
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;

    }

    /**
     * Looks up a key pair by alias in the Android keystore: the public key comes from the alias's
     * certificate and the private key from the entry. Returns null when the alias is absent.
     */
    private KeyPair getKeyPair(final String key) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        // The keystore must be loaded before it can be queried; the Android keystore takes a null
        // load parameter.
        keyStore.load(null);

        if (keyStore.containsAlias(key)) {
            final PublicKey efpubKey = keyStore.getCertificate(key).getPublicKey();
            final PrivateKey myPrivateKey = (PrivateKey) keyStore.getKey(key, null);
            return new KeyPair(efpubKey, myPrivateKey);
        }

        return null;
    }

    /**
     * Builds a SHA256withECDSA signer initialized with the private key stored under the alias, or
     * returns null when getKeyPair finds no such alias.
     */
    private java.security.Signature initSignature(final String key) throws Exception {
        final KeyPair keyPair = getKeyPair(key);

        if (keyPair != null) {
            final java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            return signature;
        }

        return null;
    }

    /**
     * Saves the language in the clicked view's tag, then restarts this activity with its own
     * intent so onCreate applies the new locale. Nothing happens if the database write reports
     * failure.
     */
    public void UpdateLang(View view) {
        if (dbHandler.updateLanguage(String.valueOf(view.getTag()))) {
            final Intent refresh  = getIntent();
            finish();
            startActivity(refresh);
        }

    }

    /**
     * Shows the progress box with the "activate GPS and tap" text and an enabled button, but hides
     * the spinner until a location search starts.
     */
    protected void PoPGPS() {
        actifbutton.setVisibility(View.VISIBLE);
        progresstext.setText(mustgpsactivateandclick);
        mBoxprogress.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        actifbutton.setEnabled(true);
        actifbutton.setOnClickListener(new View.OnClickListener() {
            @Override   public void onClick(View v) {
                // checkLocationRights returns 11 when its polling thread gives up after ten tries,
                // so a value above 9 means no fix was found. A fix found on, say, the third poll
                // returns 3 and simply hides the box.
                if (checkLocationRights() >9) {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        alertDialog = new AlertDialog.Builder(LoginActivity.this);
                    alertDialog.setIcon(R.drawable.location);
                    alertDialog.setTitle("GPS Location");
                    alertDialog.setMessage(cannotgetgps);
                    alertDialog.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                     dialog = alertDialog.create();
                    dialog.show();

                }
                    else {
                    mBoxprogress.setVisibility(View.GONE);

                }
            }
        });
    }
    /**
     * Returns how many location polls were needed: 0 when a fix and GPS were already there. It may
     * request permissions, then blocks on a helper thread that polls the fused provider until a
     * fix exists with GPS on or ten attempts have passed.
     */
    protected int checkLocationRights() {
        resu = 0;
        // The early permission request happens only when the client is connected and updates are
        // wanted.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
                hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            };
        }

        // Polls for a GPS location in the background, giving up after 10 tries
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass raises resu first; on the eleventh pass it is 11, which is over
                    // 10, so the thread posts a UI update that hides the spinner and disables the
                    // button, then stops. That is about ten 400 ms waits, roughly four seconds.
                    while (mCurrentLocation ==null || ! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        resu++;
                        if (resu  > 10) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress2(false);
                                    actifbutton.setEnabled(false);
                                }
                            });
                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED ) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            }
                            hasLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        // getLastLocation throws SecurityException without the permission; the
                        // catch below then hides the spinner instead of letting the thread crash.
                        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                        // The 400 ms pause gives the fused provider time to produce a fix between
                        // polls.
                        Thread.sleep(400);
                    }
                    if (mCurrentLocation != null) {
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    }

                } catch (Exception e) {
                    e.getLocalizedMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress2(false);
                        }
                    });
                }
            }
        });
        // The thread is started only when no usable fix exists yet, so an existing fix returns 0
        // without waiting.
        if ( mCurrentLocation == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showProgress2(true);
            thread.start();
            // Joining makes the caller wait for the polling result, so resu is final when it is
            // returned. The UI updates posted by the thread run only after this method has
            // returned.
            try { thread.join(); } catch (InterruptedException e) { }
        }
        // Once a fix exists, startLocationUpdates copies its coordinates into mLatitude and
        // mLongitude, which the login request uses.
        if( mCurrentLocation != null) {
            startLocationUpdates();
        }
        return  resu;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Below API 7 the back key is passed to onBackPressed by hand; the call to super still
        // runs afterwards.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0){

            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onBackPressed(){
        // A second back press within 500 ms of the first sends the task to the background instead
        // of closing the activity; every press also re-arms the flag and shows the "once more"
        // toast.
        if (doubleBackToExitPressedOnce)
        {
            moveTaskToBack(true);
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(LoginActivity.this, onemoretime,
                Toast.LENGTH_SHORT).show();


        // Clears the flag after 500 ms, so presses further apart than that each count as a first
        // press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;

            }
        }, 500);


    }

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Checks the form and, when both fields have text, starts UserLoginTask. An empty field gets
     * an error message and focus instead, and the email check runs last, so when both are empty
     * the email field gets focus.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // A password fails this check only when it is empty: isPasswordValid is false for any
        // string of 4 characters or fewer, so an empty string meets both tests, while a short
        // non-empty password is still sent.
        boolean cancel = false;
        View focusView = null;

        // Vérification si le mot de passe est vide
        // Check if password is empty
        if (TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(emptypassword);
            focusView = mPasswordView;
            cancel = true;
        }

        // Check si username is empty
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(emptyusername);
            focusView = mEmailView;
            cancel = true;
        } else if (email.length() <= 0) {
            mEmailView.setError(emailincorrect);
            focusView = mEmailView;
            cancel = true;
        }


        if (cancel) {

            // There was an error; Don't attempt to login and instead
            // focus on the last form field found invalid.
            focusView.requestFocus();
        } else {


            // The keyboard is hidden and the form locked by showProgress before the task starts,
            // so the fields cannot change while the request runs.
            LoginActivity.hideSoftKeyboard(LoginActivity.this);
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);



        }
    }
    /**
     * Matches a local part of word characters, dots or hyphens, an @, one or more labels each
     * followed by a dot, and a final part of at least two letters, ignoring case. A final part of
     * one letter, or no dot after the @, fails.
     */
    private boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    /**
     * True for 5 characters or more.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }


    /**
     * Shows or hides only the progress box and spinner, leaving the form fields alone; the
     * location polling uses it.
     */
    private void showProgress2(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // SDK version is >= 13
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mBoxprogress.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Visibility is set again when the fade ends, so the final state matches the
                    // requested one even if another animation ran on the same view.
                    mBoxprogress.setVisibility(show ? View.VISIBLE : View.GONE);
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

                }
            });
        } else {
            // SDK version is <
            mBoxprogress.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Locks the email, password and login fields while a request runs and swaps the activate
     * button and its text for the spinner; calling it with false reverses each of these.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // SDK version is >= 13

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mEmailView.setEnabled(!show);
            mPasswordView.setEnabled(!show);
            LoginB.setEnabled(!show);

            // The GPS prompt text and activate button are hidden while the spinner shows, so they
            // are visible again after every request.
            progresstext.setVisibility(show ? View.GONE : View.VISIBLE);
            actifbutton.setVisibility(show ? View.GONE : View.VISIBLE);
            mBoxprogress.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // SDK version is <
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // On versions before API 13 the whole login form is hidden instead of the fields being
            // disabled.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Représente une tâche de connexion asynchrone et non-bloqueur d'UI.
     * Represents an asynchronous task to login without blocking UI
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Credentials are copied when the task is created, so edits made after the tap do not
         * change the request.
         */
        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }
        /**
         * Returns the result code: 3 when the server cannot be reached, 2 when the reply cannot be
         * read or a value in it is missing, otherwise the code mapped from the reply's "er" value.
         */
        @Override
        protected Integer doInBackground(Void... params) {

            // Sends app version, device info, credentials and position to the server

            userFunction = new UserFunctions();
            // Reachability is checked before the device details are collected, so an offline
            // device returns 3 without sending a request.
            Boolean cestbon = userFunction.isreachible();
            if (cestbon) {
                String model = Build.MODEL;
                String osVersion = System.getProperty("os.version");
                String device = Build.DEVICE;
                // The request carries the app version name and code, the Android ID, the kernel
                // version, device, model, the credentials and the last coordinates; a failed
                // version lookup leaves the version as an empty string.
                final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String versionName = "";
                try {versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { };
                String versioncode = "";
                try {versioncode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) { };
                JSONObject json =  userFunction.loginUser(versionName,versioncode,android_id,osVersion,"YOUR_API_KEY",device,model, mEmail, mPassword,""+ mLongitude, ""+ mLatitude);
                JSONObject json_user;

                try {
                    if (json.getString("er") != null) {


                        String res2 = json.getString("er");
                        // The reply's "er" value maps as follows: 1 is a successful login, 100 a
                        // blocked account, 300 a disabled account, 5 stays 5, and anything else
                        // gives 0. A non-numeric value makes parseInt throw, which no catch here
                        // handles.
                        if (Integer.parseInt(res2) == 1) {
                            json_user = json.getJSONObject("user");
                            dbHandler = new DatabaseHandler(getApplicationContext());

                            user = dbHandler.getUserDetails();
                            // The stored row is read again so logoutUser gets the stored language
                            // before updateUser writes the new identity.
                            userFunction.logoutUser(getApplicationContext(), user[3]);

                            // The local record gets the current language plus the username, uid
                            // and iduser from the reply's "user" object; the email column gets the
                            // literal "email".
                            dbHandler.updateUser(getlangue, json_user.getString("username"),"email",json_user.getString("uid"),json_user.getString("iduser"));
                            // The server's "isgold" value becomes the premium flag sent to the
                            // dashboard.
                            mIsPremium = json_user.getString("isgold");
                            responseCode = 1;
                        } else if (Integer.parseInt(res2) == 100) { //Compte bloqué
                            responseCode = 100;
                        } else  {

                            if (Integer.parseInt(res2) == 5) {
                                responseCode = 5;
                            } else if (Integer.parseInt(res2) == 300) { //Compte désactivé
                                responseCode = 300;
                            } else responseCode = 0;
                        }

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // A reply with no usable "er" or "user" value, or a null reply, counts as code
                    // 2, which onPostExecute shows as a connection problem.
                    responseCode = 2;
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseCode = 2;
                }
            } else {
                responseCode = 3;
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // Cleared first so attemptLogin can start a new attempt whatever the outcome.
            mAuthTask = null;

            showProgress(false);

            // On success this screen is finished and the dashboard opens with item 1 selected and
            // the premium flag.
            if (success == 1 ) {

                Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
                dashboard.putExtra("itemsel",""+1);
                dashboard.putExtra("mIsPremium", mIsPremium);
                finish();

                startActivity(dashboard);

            } else {
                // Code 2 shows the no-internet banner, 3 the server toast, 100 the blocked banner
                // and 300 the disabled banner; any other code, 0 or 5, counts as wrong
                // credentials.
                if (success == 2) { showNoInternet(); }
                else {
                    if (responseCode == 3) showNotReach(); else {
                        if (responseCode == 100) { showBlocked(); } else {
                            if (responseCode == 300) { showDisabled(); } else {

                                // Wrong credentials also switch biometric login off, clear the
                                // stored flag, hide the switch and log the local user out under
                                // the current language.
                                mPasswordView.requestFocus();
                                showLoginError();
                                fingerswitch.setChecked(false);
                                dbHandler.updateFinger("");
                                fingerswitch.setVisibility(View.GONE);
                                dbHandler.logOut(getlangue);
                            }
                        }
                    }
                }
            }
        }

        /**
         * A cancelled task unlocks the form and frees mAuthTask, just like a finished one.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Runs after a successful biometric check: it sends the same request as UserLoginTask, but
     * with the stored username and a fixed token string in place of a password, and uses the same
     * result codes.
     */
    private class FingerConnect extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            // Sends app version, device info, the saved username and position to the server

            userFunction = new UserFunctions();
            Boolean cestbon = userFunction.isreachible();
            if (cestbon) {
                String model = Build.MODEL;
                String osVersion = System.getProperty("os.version");
                String device = Build.DEVICE;
                final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String versionName = "";
                try {versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { };
                String versioncode = "";
                try {versioncode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) { };
                // myusername comes from the local database at startup, so this login works only
                // for a user who has signed in on this device before.
                JSONObject json =  userFunction.loginUser(versionName,versioncode,android_id,osVersion,"YOUR_API_KEY",device,model, "" + myusername, "YOUR_BIOMETRIC_LOGIN_TOKEN",""+ mLongitude, ""+ mLatitude);
                JSONObject json_user;

                try {
                    if (json.getString("er") != null) {


                        String res2 = json.getString("er");
                        if (Integer.parseInt(res2) == 1) {
                            json_user = json.getJSONObject("user");
                            dbHandler = new DatabaseHandler(getApplicationContext());

                            user = dbHandler.getUserDetails();
                            userFunction.logoutUser(getApplicationContext(), user[3]);

                            dbHandler.updateUser(getlangue, json_user.getString("username"),"email",json_user.getString("uid"),json_user.getString("iduser"));
                            mIsPremium = json_user.getString("isgold");
                            responseCode = 1;
                        } else if (Integer.parseInt(res2) == 100) { //Compte bloqué
                            responseCode = 100;
                        } else  {

                            if (Integer.parseInt(res2) == 5) {
                                responseCode = 5;
                            } else if (Integer.parseInt(res2) == 300) { //Compte désactivé
                                responseCode = 300;
                            } else responseCode = 0;
                        }

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    responseCode = 2;
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseCode = 2;
                }
            } else {
                responseCode = 3;
            }

            return responseCode;
        }

        @Override
        protected void onPreExecute() {
            // The form is locked before the request starts and unlocked again in onPostExecute.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // mSwicth is set to 1 on every outcome, so the next resume prompts again unless the
            // failure branch hides the switch.
            mSwicth = 1;
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            showProgress(false);
            if (success == 1 ) {
                // A successful biometric login stores the flag "1" again before the dashboard
                // opens, so the prompt returns on the next launch.
                dbHandler.updateFinger("1");
                Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
                dashboard.putExtra("itemsel",""+1);
                dashboard.putExtra("mIsPremium", mIsPremium);

                finish();
                startActivity(dashboard);

            } else {
                if (success == 2) { showNoInternet(); }
                else {
                    if (responseCode == 3) showNotReach(); else {
                        if (responseCode == 100) { showBlocked(); } else {
                            if (responseCode == 300) { showDisabled(); } else {

                                mPasswordView.requestFocus();
                                showLoginError();
                                fingerswitch .setChecked(false);
                                dbHandler.updateFinger("");
                                fingerswitch.setVisibility(View.GONE);
                                dbHandler.logOut(getlangue);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Représente une tâche de demande de mot de passe asynchrone et non-bloqueur d'UI.
     * Represents an asynchronous password request task without blocking UI
     */
    public class GetPass extends AsyncTask<Void, Void, Integer> {



        /**
         * Sends the password-reset request for the address stored in theemail and shows its result
         * in a dialog.
         */
        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        /**
         * Returns 3 when the server cannot be reached and 600 when the reply cannot be read;
         * otherwise it returns the parsed "er" value, where 0 is a sent email.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int replyCode;
            userFunction = new UserFunctions();
            Boolean cestbon = userFunction.isreachible();
            if (cestbon) {
                JSONObject json =  userFunction.GetPass("YOUR_API_KEY",theemail);
                // 8 is the preset code, but it stays only when the server itself answers 8, since
                // a readable "er" replaces it and a failure sets 600.
                replyCode = 8;

                try {
                    if (json.getString("er") != null) {

                        String res = json.getString("er");
                        if (Integer.parseInt(res) == 0) {
                            replyCode = 0;
                        } else {
                            replyCode = Integer.parseInt(res);


                        }


                    } else {
                        replyCode = 0;
                    }

                } catch (NullPointerException e) { replyCode = 600; }
                catch (JSONException e) { replyCode = 600; }


            }
            else {
                // Code 3 has no branch of its own in onPostExecute and ends in showNoInternet.
                replyCode = 3;
            }
            return replyCode;
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // 0 shows the "check your inbox" dialog, 4 the bad-address dialog, 8 the empty-address
            // dialog and 5 the account-not-found dialog; 3, 600 and any other code show the
            // no-internet banner.
            if (success == 0 ){

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                alertDialog = new AlertDialog.Builder(LoginActivity.this);
                alertDialog.setTitle(termine);
                alertDialog.setMessage(verifierboite);

                alertDialog.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog = alertDialog.create();
                dialog.show();

            } else {
                if (success == 4) {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    alertDialog = new AlertDialog.Builder(LoginActivity.this);
                    alertDialog.setTitle(emailpasbon);
                    alertDialog.setMessage(cetemailpasbon);

                    alertDialog.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog = alertDialog.create();
                    dialog.show();
                } else {
                    if (success == 8) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setTitle(mailvide);
                        alertDialog.setMessage(nousnepouvonspas);

                        alertDialog.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog = alertDialog.create();
                        dialog.show();
                    } else {
                        if (success == 5) {
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            alertDialog = new AlertDialog.Builder(LoginActivity.this);
                            alertDialog.setTitle(compteinvalide);
                            alertDialog.setMessage(pasfound);

                            alertDialog.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            dialog = alertDialog.create();
                            dialog.show();
                        } else {

                            showNoInternet();
                        }
                    }
                }
            }
            // The progress state is cleared after the dialog is built, on every branch.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {

            showProgress(false);
        }
    }


    //Fin asynctask

    /////NO INTERNET

    public void showNoInternet(){
        // Shows the message both in the persistent error banner and as a long toast, so it stays
        // on screen after the toast fades.
        Context context = getApplicationContext();
        errcont.setVisibility(View.VISIBLE);

        errarr.setVisibility(View.VISIBLE);
        loger.setText(nointernet);

        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context,nointernet,duration);
        toast.show();
    }

    /**
     * Also moves focus to the password field, since a wrong password is the likely cause.
     */
    public void showLoginError() {
        Context context = getApplicationContext();

        errcont.setVisibility(View.VISIBLE);

        errarr.setVisibility(View.VISIBLE);
        loger.setText(incorrectusers);

        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, incorrectusers, duration);
        toast.show();

        mPasswordView.requestFocus();
    }

    //DISABLED


    public void showDisabled(){
        Context context = getApplicationContext();

        errcont.setVisibility(View.VISIBLE);

        errarr.setVisibility(View.VISIBLE);
        loger.setText(disableaccount);

        int duration = Toast.LENGTH_LONG;
        Toast toast= Toast.makeText(context, disableaccount, duration);
        toast.show();
    }
    //FIN DISABLED
    //BLOCKED
    public void showBlocked(){
        Context context = getApplicationContext();

        errcont.setVisibility(View.VISIBLE);

        errarr.setVisibility(View.VISIBLE);
        loger.setText(blockedaccount);

        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, blockedaccount, duration);
        toast.show();
    }
    //FIN BLOCKED

    public void showNotReach(){
        // Only a toast is shown; unlike the other messages, the error banner is left as it was.
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast= Toast.makeText(context, serverpb, duration);
        toast.show();
    }

    //////////Localisation
    protected void stopLocationUpdates() {
        // Removes this activity as a listener; the client stays connected so updates can start
        // again on resume.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        );
    }
    /**
     * Same GPS warning as the button handlers, with a null listener on the OK button, so tapping
     * it only closes the dialog.
     */
    public void showNoGPS() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
            alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.location);
        alertDialog.setTitle("GPS Location");
        alertDialog.setMessage(mustgpsactivate);
        alertDialog.setNegativeButton("ok",null);
        dialog = alertDialog.create();
        dialog.show();

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Keeps the screen on while this activity is visible so location polling and login are not
        // cut off by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mBackground is false while in the foreground and set to true again in onPause.
        mBackground = false;

        // Within onResume(), we check to see if the Google API Client is connected.
        // Within onResume(), on vérifie si le Google client api est connecté
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            // Updates restart only when the client is already connected; a first connection starts
            // them through onConnected.
            startLocationUpdates();
        }
        // With biometric login on and a saved username, every resume, the first one included,
        // opens the prompt.
        if (mSwicth == 1 ) {
            if (myusername != null && !myusername.isEmpty())  BeginBiometric();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBackground = true;
        // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
        if (mGoogleApiClient.isConnected()) {
            // Checked first because removing updates needs a connected client.
            stopLocationUpdates();
        }
    }

    @Override protected void onStop() {

        // Disconnected before super.onStop, the reverse of the connect in onStart.
        mGoogleApiClient.disconnect();

        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        mGoogleApiClient.disconnect();

    }


    @Override
    public void onConnected(Bundle bundle) {
        // A location restored from a bundle is kept; otherwise the last known fix is used. Without
        // the location permission the SecurityException is ignored and the field stays null.
        if (mCurrentLocation == null) {
            try{
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }

            catch (SecurityException e) {

            }
        }

        // Always called after connecting, so updates begin once the client is ready.
        startLocationUpdates();
    }

    /**
     * Opens the system biometric prompt when a weak or stronger biometric is available; otherwise
     * it only shows a "device not supported" toast.
     */
    private void BeginBiometric() {
         if (canAuthenticateWithStrongBiometrics()) {
             // The main-thread executor makes the callbacks run on the UI thread, where they can
             // show toasts and start FingerConnect.
             executor = ContextCompat.getMainExecutor(this);
              biometricPrompt = new BiometricPrompt(LoginActivity.this,
                     executor, new BiometricPrompt.AuthenticationCallback() {
                 @Override
                 public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                     // Errors, including the user pressing the "by password" button, show a toast
                     // with the system's error text and leave the password form usable.
                     super.onAuthenticationError(errorCode, errString);
                     Toast.makeText(getApplicationContext(),
                             cannotinitalise + ": " + errString, Toast.LENGTH_SHORT)
                             .show();
                 }

                 @Override
                 public void onAuthenticationSucceeded(
                         @NonNull BiometricPrompt.AuthenticationResult result) {
                     super.onAuthenticationSucceeded(result);
                     Toast.makeText(getApplicationContext(),
                             recognized, Toast.LENGTH_SHORT).show();
                     // Only a recognised biometric starts the server login; a failed single try
                     // just shows a toast while the prompt stays open.
                     new FingerConnect().execute();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), cannotrecognize, Toast.LENGTH_SHORT)
                            .show();
                }


             });



             // A negative button text is set because the prompt builder requires one when
             // device-credential fallback is not allowed.
             promptInfo = new BiometricPrompt.PromptInfo.Builder()
                     .setTitle(scanfinger)
                     .setSubtitle(facedetection)
                     .setNegativeButtonText("by password")
                     .build();
             mSwicth = 1;
            biometricPrompt.authenticate(promptInfo );
        }
        else {
            Toast.makeText(LoginActivity.this,
                    devicenotsupport, Toast.LENGTH_SHORT).show();
            }




    }
    /**
     * Does nothing until the client is connected. Once a fix exists with GPS on, its coordinates
     * are copied for the requests and updates stop, so a single usable fix ends tracking. A
     * missing permission is ignored.
     */
    protected void startLocationUpdates() {

        try {
            if (!mGoogleApiClient.isConnected()) return;
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // When this check fails, updates keep running and onLocationChanged fills
            // mCurrentLocation for the next login tap.
            if (mCurrentLocation != null  && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
                mLongitude= mCurrentLocation.getLongitude();
                mLatitude = mCurrentLocation.getLatitude();
                stopLocationUpdates();
            }
        } catch(SecurityException e) {
        }


    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspended connection is reconnected straight away.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in onConnectionFailed.

    }

    @Override

    public void onLocationChanged(Location location)
    {

        // Only the cached location and time change here; mLatitude and mLongitude are copied later
        // in startLocationUpdates.
        this.mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

    }


    /**
     * enableAutoManage with client id 0 ties the client's connection to this activity's lifecycle
     * and reports failures to this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built together with the client, so it exists before onConnected calls
        // startLocationUpdates.
        createLocationRequest();
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Desired interval for active location updates.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Fastest rate at which the app accepts location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy asks the fused provider to prefer GPS, which matches the GPS-provider
        // checks used before login.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Restores only the keys that are present, so a missing key keeps the default set in onCreate.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // Restore the location state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the same three keys that updateValuesFromBundle reads, so a recreated activity
        // keeps its last fix and does not have to poll again.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }


}

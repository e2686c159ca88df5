/*
 * Shows an about screen. It may first switch the app's locale to a language code passed in the
 * launching intent. It then fills a title and a scrollable text view with HTML built from the
 * installed package's version name and version code plus string resources. French text is chosen
 * only for the exact code "fr". One method leaves the screen by opening the dashboard.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import java.util.Locale

class about : Activity() {

    protected var thetitle: TextView? = null
    private var version: String? = null
    private var code: String? = null
    /**
     * Language code from the launching intent; it decides both whether the locale is overridden
     * and which text block is shown.
     */
    var getlangue: String? = null
    var iduser: String? = null
    var uid: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        val getIntent = intent
        this.iduser = getIntent.getStringExtra("iduser")
        this.uid = getIntent.getStringExtra("uid")
        this.getlangue = getIntent.getStringExtra("getlangue")
        // Current locale as a string such as "en_US", so an extra of "en" differs from it and
        // still triggers the override below.
        val locale = getResources().getConfiguration().locale.toString()
        // When the extra matches the current locale string, or is missing, nothing is changed.
        if (this.getlangue == null || locale.equals(this.getlangue)) {
        } else {
            val configuration = Configuration()
            val locale2 = Locale(this.getlangue)
            // Also sets the JVM default locale, which affects locale-sensitive formatting across
            // the whole process, not just this screen.
            Locale.setDefault(locale2)
            configuration.locale = locale2
            // Applied before super.onCreate and setContentView so the layout and the getString
            // calls below resolve resources in the chosen language.
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics())
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)
        this.thetitle = findViewById<TextView>(R.id.thetitle)
        this.thetitle!!.setText(getString(R.string.abouttitle))

        // Fallback shown if the package lookup throws; the version code below follows the same
        // pattern with "..." as its fallback.
        this.version = "Unknown"
        try {
            this.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        this.code = "..."
        try {
            // Concatenating with an empty string turns the integer version code into text, for
            // example 12 becomes "12".
            this.code = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val vertxt = findViewById<TextView>(R.id.textView1)
        // Exact match only: "fr" gives French, while "fr_FR", any other code or a missing extra
        // all give the English text, whatever the device locale is.
        if (this.getlangue == "fr") {
            // The HTML shows the version name and code in bold as "v 1.2 - 12", then inserts
            // R.string.inURL and R.string.phonenb from resources.
            vertxt.setText(Html.fromHtml(
                    "<div>"
                            + "<b>v " + this.version + " - " + this.code + "<br/><br/><font color=red>NorthApps.example </font></b> est une société européenne créée par un groupe de concepteurs et de développeurs Web professionnels qui se consacrent à la création d'applications mobiles et de sites Web puissants, efficaces et attrayants. "
                            + "Notre style de conception audacieux et l'utilisation d'un code de balisage basé sur des normes ultra-propres se combinent pour produire des applications mobiles et des sites Web qui offrent des positions de résultats exceptionnelles dans les moteurs de recherche, des conversions accrues et une fidélité supérieure des visiteurs."

                            + "<br/><br/>Vous pouvez également vous connecter avec votre login sur le site de rencontre " + getString(R.string.inURL) + ", nos membres s'inscrivent pour trouver l'âme sœur, une personne avec qui partager la vie, une personne à rencontrer sur internet qui conduira à une relation durable, harmonieuse, heureuse et épanouissante, voire au mariage."
                            + "<br><br><b>Quelqu'un vous dérange ? vous harcele?</b><br>Sur " + getString(R.string.inURL) + ", nous prenons très au sérieux les plaintes de nos clients. et des options sont disponibles pour bloquer et signaler tout membre."
                            + "<br/>Pour être encore plus efficace, nous avons développé un processus de réclamation afin de nous assurer que les commentaires de nos membres sont pris en compte et qu'ils contribuent à l'amélioration de nos services."
                            + "<br/><br/><b>Vous souhaitez nous aider ?</b><br>Ce n'est pas obligatoire mais nous fera plaisir, tout don peut aider. Vous pouvez faire un don à tout moment: https://www."+getString(R.string.inURL)
                            + "<br><br/><br/><b>Nous contacter</b>"
                            + "<br/><br/><b>Du lundi au vendredi</b><br/>9:30 to 18:00<br/>" + getString(R.string.phonenb) + "<br/>"
                            + "<b>Technical Support :</b>"
                            + "<br/>https://www.northapps.example<br/></div>"))
        } else {
            // Same structure as the French block with each sentence in English, so an edit to one
            // block needs a matching edit to the other.
            vertxt.setText(Html.fromHtml(
                    "<div>"
                            + "<b>v " + this.version + " - " + this.code + "<br/><br/><font color=red>NorthApps.example </font></b> is a European company created by a group of professional web designers and developers who are dedicated to creating powerful, effective and engaging Mobile Apps and websites. "
                            + "Our bold design style and use of ultra clean standards based markup code combine to produce mobile applications and websites that boast exceptional search engine result positions, increased conversions and superior visitor loyalty."

                            + "<br/><br/>You can also login with your login on the dating site " + getString(R.string.inURL) + ", our members sign up to find the soul mate, a person with whom to share life, a person to meet on the internet that will lead to a lasting relationship, harmonious, happy and fulfilling, even marriage."
                            + "<br><br><b>Someone disturbs you? harass you?</b><br>At " + getString(R.string.inURL) + ", we take complaints from our customers very seriously. and options are available to block and report any member."
                            + "<br/>To be even more effective, we have developed a complaints process to ensure that our members' comments are taken into account and that they contribute to the improvement of our services."
                            + "<br/><br/><b>Do you wish to help us?</b><br>This is not mandatory but will make us happy, any donation can help. You can make a donation anytime: https://www."+getString(R.string.inURL)
                            + "<br><br/><br/><b>Contact US</b>"
                            + "<br/><br/><b>Monday to Friday</b><br/>9:30 to 18:00<br/>" + getString(R.string.phonenb) + "<br/>"
                            + "<b>Technical Support :</b>"
                            + "<br/>https://www.northapps.example<br/></div>"))

        }
        vertxt.setMovementMethod(ScrollingMovementMethod())
        // A TextView holds one movement method, so this replaces the previous one;
        // LinkMovementMethod extends ScrollingMovementMethod, so scrolling is kept while link
        // spans become tappable.
        vertxt.setMovementMethod(LinkMovementMethod.getInstance()) //to make it clickable link
    }

    /**
     * Takes a View so it can serve as a click handler; it opens DashboardActivity with the extra
     * "itemsel" set to "100" and then finishes, so going back does not return to this screen.
     */
    public fun gohome(v: View) {
        val intent = Intent(applicationContext, DashboardActivity::class.java)
        intent.putExtra("itemsel", "100")
        startActivity(intent)
        finish()
    }


}

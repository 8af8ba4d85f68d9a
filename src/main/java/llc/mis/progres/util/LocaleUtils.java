/*
 * Stores the chosen language in a private preference file named "lang" and applies it to the
 * process default Locale and the application Resources. init reads the saved Locale.toString()
 * form, prefers an exactly matching entry from the configuration's locale list, and otherwise
 * rebuilds the locale from the string. setLocale saves the choice, sets the default locale and
 * updates the resources, so it changes what getCurrentLocale reports afterwards. getLocalesStrings
 * returns the Russian and English labels, with each appearing at least once.
 */
package llc.mis.progres.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Locale;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

public class LocaleUtils {

    public static void init(Context context){
        SharedPreferences preferences = context.getSharedPreferences("lang", Context.MODE_PRIVATE);
        Locale curLocale = Locale.getDefault();

        String savedLanguageString = preferences.getString("lang", "ru_RU");
        if (savedLanguageString != null){
            LocaleList localeList = getLocales();
            Locale correctLocale = null;
            // The loop keeps the last match, and the match must be exact, case included, so
            // "en_US" does not match "en".
            for (int i = 0; i < localeList.size(); i++) {
                if (localeList.get(i).toString().equals(savedLanguageString)) {
                    correctLocale = localeList.get(i);
                }
            }
            // With no match, the saved string is read back as the language and country it was
            // written from, for example "ru_RU" as ru-RU.
            Locale neededLocale = correctLocale == null ? Locale.forLanguageTag(savedLanguageString.replace('_', '-')) : correctLocale;
            setLocale(neededLocale);
        }else{
            LocaleList localeList = getLocales();
            setLocale(localeList.get(0));
        }
    }

    public static String getCurrentLocale(){
        Resources resources = ReparoApplication.getInstance().getResources();
        LocaleList localeList = resources.getConfiguration().getLocales();
        Locale currentLocale = Locale.getDefault();
        // Only a default locale of ru_RU, in any case, gives the Russian label, so a plain "ru"
        // locale gets the English label.
        return resources.getString(currentLocale.toString().toLowerCase().equals("ru_ru") ? R.string.lang_ru : R.string.lang_enUS);
    }

    public static LocaleList getLocales(){
        Resources resources = ReparoApplication.getInstance().getResources();
        return resources.getConfiguration().getLocales();
    }

    public static ArrayList<String> getLocalesStrings(){
        Resources resources = ReparoApplication.getInstance().getResources();
        ArrayList<String> res = new ArrayList<>();
        LocaleList localeList = getLocales();
        boolean foundRu = false;
        boolean foundEn = false;
        // A language that occurs twice in the list adds its label twice. Labels still missing are
        // appended afterwards, so a list holding only de-DE gives Russian, then English.
        for(int i = 0; i< localeList.size(); i++ ){
            if(localeList.get(i).getLanguage().equals("ru")){
                res.add(resources.getString(R.string.lang_ru));
                foundRu = true;
            }
            if(localeList.get(i).getLanguage().equals("en")){
                res.add(resources.getString(R.string.lang_enUS));
                foundEn = true;
            }
        }
        if(!foundRu)
            res.add(resources.getString(R.string.lang_ru));
        if(!foundEn)
            res.add(resources.getString(R.string.lang_enUS));

        return res;
    }

    public static void setLocale(Locale locale){
        Context context = ReparoApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The value is saved with apply, in the same toString form that init compares against.
        preferences.edit().putString("lang", locale.toString()).apply();
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        resources.getConfiguration().setLocale(locale);
        resources.updateConfiguration(conf, dm);
    }
}

/*
 * Reports translation gaps by treating the German PageText bundle as the reference and checking
 * each other configured locale against it. The constructor gathers locale names from the values of
 * the languages bundle, loads one PageText bundle per locale, then walks every German key and
 * prints any key that another locale's bundle lacks or maps to an empty string.
 */
package com.siemens.icn.hipath.loader.languages;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class checks if all language specific files have values for all entries
 *
 */
public class ConsistencyCheck {
    
    /**
     * runs the check and prints missing entries to standard output
     */
    public ConsistencyCheck() throws Exception {
        // Only the package name is used here, as the base for every bundle name below; the call
        // also sets the shared instance's locale to the German mapping.
        Language l = Language.getInstance(Locale.GERMANY);
        String packagePrefix = l.getClass().getPackage().getName();
        
        //-------------------------------------------------------------
        // get all locales from all group languages
        //-------------------------------------------------------------
        ResourceBundle languages = ResourceBundle.getBundle(packagePrefix + ".languages");
        Enumeration en_group = languages.getKeys();
        Vector locales_v = new Vector();
        // German goes first so that it sits at index 0, the reference that the comparison loop
        // skips by starting at 1.
        locales_v.add(Locale.GERMANY);
        while (en_group.hasMoreElements())
        {
            // The locale names are the bundle's values, not its keys, so several keys can name the
            // same locale; for example, the values de_DE, en_US and en_US give the vector [de_DE,
            // en_US], because Locale.GERMANY prints as de_DE.
            String groupLanguage = languages.getString((String)en_group.nextElement());
            if (groupLanguage != null)
            {
                boolean isInVector = false;
                for (int i = 0; i < locales_v.size(); i++)
                                        {
                                                if (locales_v.elementAt(i).toString().equals(groupLanguage)) {
                                                                        isInVector = true;
                                                                        // Setting i to the size ends the search at the first
                                                                        // match.
                                                                        i = locales_v.size();
                                                                }
                                        }
                if (!isInVector)
                {
                    // The vector then mixes the first Locale with plain Strings, which is why each
                    // use goes through toString.
                    locales_v.add(groupLanguage);
                }
            }
        }
        ResourceBundle[] properties = new ResourceBundle[locales_v.size()];
        Enumeration[] keyEnumerations = new Enumeration[locales_v.size()];
        //-------------------------------------------------------------
        // get bundles for all languages
        //-------------------------------------------------------------
        for (int i = 0; i < locales_v.size(); i++) {
            System.out.println(">loading>>"+locales_v.elementAt(i).toString()+"<<");
                        // For de_DE this loads the bundle
                        // <package>.de_DE.properties.hlm.PageText_de_DE.
                        properties[i] = ResourceBundle.getBundle(packagePrefix + "."
                                        + locales_v.elementAt(i).toString()
                                        + "."
                                        + "properties"
                                        + "." +
                                        "hlm" +
                                        "." +
                                        "PageText" +
                                        "_" +
                                        locales_v.elementAt(i).toString());
            keyEnumerations[i] = properties[i].getKeys();
        }
        //-------------------------------------------------------------
        // enumerate all entries in German keys
        //-------------------------------------------------------------
        for (int i = 1; i < locales_v.size(); i++)
        {
            System.out.println();
            System.out.println("Checking: " + locales_v.elementAt(i).toString());
            System.out.println();
            // Each locale needs a fresh enumeration because the previous pass used it up, so the
            // one stored at index 0 during loading is replaced here.
            keyEnumerations[0] = properties[0].getKeys();
            while (keyEnumerations[0].hasMoreElements())
            {
                String key = (String)keyEnumerations[0].nextElement();
                // If getString throws, str keeps this placeholder, so the catch reports a missing
                // key once and the empty check does not report it again.
                String str = "error";
                try
                {
                    str = properties[i].getString(key);
                }
                catch (Exception e)
                {
                    System.out.println("Missing: " + key);
                }
                if (str.equals("")) System.out.println("Missing: " + key);
            }
        }
    }

    public static void main(String[] argv) {
        try
        {
            new ConsistencyCheck();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

/*
 * Maps a requested locale to a configured locale name and builds resource paths from it, using one
 * instance created when the class loads. getInstance stores its result on that shared instance, so
 * each call changes the locale that every holder sees, and the path getters must run after it.
 */
package com.siemens.icn.hipath.loader.languages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class provides information about language specific resources like properties or images
 *
 */
public class Language {
  
  private String language = null;
  private String country = null;
  private Locale locale;
  private String packagePrefix = "";
  private String[][] table = null;
  private String localeName = null;
  
  
  private static final Language instance;
  
  
  static
  {
    instance = new Language();
  }
  
  
    /**
     * private constructor, Singleton
     */
    private Language() {
        // The trailing dot lets the bundle and path names be appended directly.
        packagePrefix = this.getClass().getPackage().getName();
        packagePrefix = packagePrefix + ".";
        try {
            // A failure here is only printed, and table then stays null.
            loadTable();
        } catch (Exception e) {
            System.err.println("Exception while loading Languages.properties: " + e);
        }
    }
  
  
  /**
   * returns an instance of <code>Language</code>
   */
  public static Language getInstance(Locale l)
  {
    instance.packagePrefix = instance.getClass().getPackage().getName();
    instance.packagePrefix = instance.packagePrefix + ".";

    instance.localeName = null;
    // Row 0 holds the locale strings to match and row 1 their mapped names; setting i to the
    // length stops at the first match.
    for (int i = 0; i < instance.table[0].length; i++) {
      if (l.toString().equals(instance.table[0][i]))
      {
        instance.localeName = instance.table[1][i];
        i = instance.table[0].length;
      }
    }
    if (instance.localeName == null)
    {
      instance.localeName = "en_US";
    }
    // The name must have the form ll_CC: en_US gives language en and country US, while a shorter
    // value makes substring throw.
    instance.language = instance.localeName.substring(0,2);
    instance.country = instance.localeName.substring(3,5);
    instance.locale = new Locale(instance.language, instance.country);
    return instance;
  }
  
    /**
     * get current Locale
     */
    public Locale getLocale() {    
        return locale;
    }
    
    
    /**
     * get path to language specific properties files
     */
    public String getPropertiesPath() {
        String point = ".";
        // For locale de_DE this yields <package>.de_DE.properties., ready for a bundle name to be
        // appended.
        StringBuffer path = new StringBuffer(packagePrefix);
        path.append(locale.toString());
        path.append(point);
        path.append("properties");
        path.append(point);
        return path.toString();
    }
    
    
    /**
     * get path to language specific images
     */
    public String getImagePath(String swmname) {
        String empty = "";
        String slash = "/";
        String imgdir = "images";
        // For swmname x and locale de_DE the result is x/<package dirs>/de_DE/images/, because the
        // dots in the prefix become slashes.
        StringBuffer path = new StringBuffer(empty);
        path.append(swmname);
        path.append(slash);
        path.append(packagePrefix.replace('.', '/'));
        path.append(locale.toString());
        path.append(slash);
      path.append(imgdir);
      
      path.append(slash);
        return path.toString();
    }
    
    private void loadTable() throws IOException
    {
      int i=0;
      int counter = 0;
      ResourceBundle languages = ResourceBundle.getBundle(packagePrefix +
          "languages");

      Enumeration en = languages.getKeys();

      // This first pass only counts the keys to size the table; the second pass fills it one
      // column at a time.
      while (en.hasMoreElements()) {
        en.nextElement();
        counter++;
      }
      table = new String[2][counter];
      en = languages.getKeys();
      while (en.hasMoreElements()) {
        String key = (String)en.nextElement();
        String localeName = languages.getString(key);
        table[0][i] = key;
        table[1][i] = localeName;
        i++;
      }
    }

}

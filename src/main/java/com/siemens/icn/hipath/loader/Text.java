/*
 * Looks up localized strings through a ResourceBundle whose base name is the Language's properties
 * path followed by the given base name. The constructor resolves and keeps the locale through
 * Language. getString returns raw entries or replaces $n placeholders with parameters, and
 * getLocaleString exposes the kept locale, which the error report valve uses to build image paths.
 */
package com.siemens.icn.hipath.loader;

import com.siemens.icn.hipath.loader.languages.Language;

import java.util.Locale;
import java.util.ResourceBundle;

public class Text {

    private ResourceBundle bundle;
	private Language language;
	private Locale locale;

    /******************************************************************************
     * Constructor
     ******************************************************************************/
    public Text(String baseName, Locale locale) {
    	this.language = Language.getInstance(locale);
    	// Kept, since the next Text changes the shared Language instance.
    	this.locale = this.language.getLocale();
        // getBundle throws MissingResourceException when no bundle exists, so construction fails
        // instead of giving a Text with no strings.
        bundle = ResourceBundle.getBundle(this.language.getPropertiesPath()+baseName,this.locale);
    }

    /******************************************************************************
     * getString
     ******************************************************************************/
    public String getString(String key) {
	    // An absent key raises MissingResourceException rather than returning null.
	    return bundle.getString(key);
    }

    /******************************************************************************
     * getString: replaces each $n in the text with parameters[n-1]; a $ without digits stays
     ******************************************************************************/
    public String getString(String key, String[] parameters) {
	    String value = null;
      StringBuffer result=null;
      if ((value = bundle.getString(key)) == null)
	        result = new StringBuffer("Could not find resource: "+key+"  ");
      else{
        result = new StringBuffer(value.length());
        // Example: the value Error $1: $2 with {"404","Not Found"} gives Error 404: Not Found.
        for(int i = 0; i < value.length(); i++){
          char currentChar = value.charAt(i);
          if(currentChar != '$')
            result.append(value.charAt(i));
          else{
            i += 1;
            int x=i;
            // All consecutive digits form one number, so $12 means parameters[11], never $1
            // followed by 2.
            while ((i < value.length()) && (Character.isDigit(value.charAt(i)))){
                i += 1;
                }
            // A $ followed by no digit, or standing at the end, is copied literally.
            if (i == x)
              result.append(currentChar);
            else {
              // $0, or a number above parameters.length, gives an index outside the array and
              // throws ArrayIndexOutOfBoundsException.
              int index = Integer.parseInt(value.substring(x,i))-1;
              result.append(parameters[index]);
            }
            // Steps back one, because the loop's increment would otherwise skip the first
            // character after the placeholder.
            i-=1;
            }
          }
        }

      return result.toString();
    }

    /******************************************************************************
     * getLocaleString
     ******************************************************************************/
    public String getLocaleString() {
	    // Locale.toString form, for example en_US or de, which the valve inserts into image paths.
	    return locale.toString();
    }
}

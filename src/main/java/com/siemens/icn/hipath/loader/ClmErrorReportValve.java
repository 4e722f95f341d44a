/*
 * Renders HTTP error responses with status 400 and above as a localized HTML page, overriding the
 * report step of Catalina's ErrorReportValve. The report method picks a Text for the request
 * locale and looks up a description keyed by status code. If no description is found, it writes
 * nothing. Otherwise it builds a page whose images and stylesheet come from the imageBase and
 * htmlLinkCss properties, and appends escaped stack traces of the exception and any servlet root
 * cause. The page goes to the response's reporter writer as text/html, and failures while writing
 * are swallowed.
 */
package com.siemens.icn.hipath.loader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.HttpResponse;
import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.util.RequestUtil;
import org.apache.catalina.valves.ErrorReportValve;

public class ClmErrorReportValve extends ErrorReportValve {

	/**
	 * Prefix for image URLs; report appends the locale string and an images path directly, so the
	 * trailing slash separates them.
	 */
	private String imageBase = "/clm/com/siemens/icn/hipath/hlm/csc/clm/languages/";
	/**
	 * Stylesheet URL that getHeadsCss places unchanged into the page's link tag.
	 */
	private String htmlLinkCss = "/clm/common/templates/style.css";

      public String getInfo() {
        return("com.siemens.icn.hipath.loader.ClmErrorReportValve");
    }

    /**
     * Identifies the valve by its container's name, so a container named host gives
     * ClmErrorReportValve[host].
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("ClmErrorReportValve[");
        sb.append(container.getName());
        sb.append("]");
        return (sb.toString());
    }

    protected void report(Request request, Response response,Throwable throwable) throws IOException {

        // Both casts are checked because hres supplies status and message, while hresponse is
        // needed later to set content type and locale; a response that is not both gets no report.
        if (!(response instanceof HttpResponse))
            return;

        HttpResponse hres = (HttpResponse) response;

        if(!(response instanceof HttpServletResponse))
          return;
        HttpServletResponse hresponse = (HttpServletResponse) response;

        int statusCode = hres.getStatus();
        // RequestUtil.filter escapes HTML markup characters, so the message can be placed in the
        // page and used as a description parameter; an absent message becomes empty.
        String message = RequestUtil.filter(hres.getMessage());
        if (message == null)
            message = "";

        // Below 400 there is no error to report, so the response is left as it is.
        if (statusCode < 400)
            return;

        String remoteAddress = null;

        // For 403 the client's address, not the message, becomes the $1 parameter of the
        // description.
        if (statusCode==403)
        {
            remoteAddress = ((HttpServletRequest)request).getRemoteAddr();
        }

        String desc = null;
        Text pageText = null;

        // Texts follow the request's locale for HTTP requests and fall back to en_US otherwise.
        if (request instanceof HttpServletRequest)
        {
    		pageText = new Text ( "hlm.PageText", ((HttpServletRequest)request).getLocale());
        }
        else
    	    pageText = new Text ( "hlm.PageText", new Locale( "en", "US" ));



        Throwable realError = null;
        // Only a ServletException carries a root cause; it is shown as a second stack trace after
        // the exception's own.
        if (throwable != null && throwable instanceof ServletException)
        {
            realError = ((ServletException) throwable).getRootCause();
        }

        try

        {
            // For 403 the message line is also replaced by a localized intro text. Example: status
            // 404 with message /x looks up http.404 with $1 = /x.
            if (statusCode==403)
            {
                desc = pageText.getString( "http."+statusCode,new String[] {remoteAddress});
                message = pageText.getString( "errorReportValve.error403intro" );
            }
            else
            {
                desc = pageText.getString( "http."+statusCode,new String[] {message});
            }

        }
        catch  (Throwable t2)
        {
        }

        // A missing key (MissingResourceException) or any other failure in the lookup above leaves
        // desc null, so statuses without an http.<code> entry get no page from this valve.
        if (desc == null)
        {
                return;
        }


        StringBuffer sb = new StringBuffer();
        sb.append("<html>\n<head>\n<title>");
        sb.append( pageText.getString( "errorReportValve.productTitleMain" )).append(" ");
        sb.append( pageText.getString( "errorReportValve.productTitleSub" )).append(" - ");
        sb.append( pageText.getString( "errorReportValve.errorReport" ));
        sb.append("</title>\n");
        sb.append( metaTags() );
        sb.append( getHeadsCss(getHtmlLinkCSS()) );
        sb.append("</head>\n");
        sb.append("<body class=\"BODYHEADER\">\n");
        // Image URLs join base, locale string and path; with the default base and locale en_US
        // this yields .../languages/en_US/images/hlm/logo_bg.gif.
        sb.append( "<table class=\"HEADER\" background=\"" ).append( getImageBase() ).append( pageText.getLocaleString() ).append( "/images/hlm/logo_bg.gif\">\n");
        sb.append("<tr>\n");
        sb.append("<td class=\"PRODUCTICON\">\n");
        sb.append( "<img src=\"" ).append( getImageBase() ).append( pageText.getLocaleString() ).append( "/images/hlm/clm.gif\" width=\"44\" height=\"44\" border=\"0\" alt=\"" ).append( pageText.getString( "errorReportValve.productLogoAlt" ) ).append( "\">\n");
        sb.append("</td>\n");
        sb.append("<td class=\"PRODUCTNAME\">\n");
        sb.append( pageText.getString( "errorReportValve.productName" ));
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("<br><br>\n");
        // $1 is the status code and $2 the message, for example 404 and the filtered message.
        sb.append("<h2>&nbsp;").append( pageText.getString("errorReportValve.statusHeader", new String [] {statusCode+"",message} )).append("</h2>");
        sb.append("<HR size=\"1\" noshade>");
        // The type line reads as an exception report when a throwable was given, and as a status
        // report otherwise.
        sb.append("<p>&nbsp;<b>").append( pageText.getString( "errorReportValve.type" )).append("</b>&nbsp;").append(throwable!= null ? pageText.getString( "errorReportValve.exceptionReport" ) : pageText.getString( "errorReportValve.statusReport"  ) ).append("</p>");
        sb.append("<p>&nbsp;<b>").append( pageText.getString( "errorReportValve.message" )).append("</b>&nbsp;<u>").append(message).append("</u></p>");
        sb.append("<p>&nbsp;<b>").append( pageText.getString( "errorReportValve.description" )).append("</b>&nbsp;<u>").append(desc).append("</u></p>");

        if (throwable != null)
        {

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The stack trace is captured as text and escaped before it goes inside the pre block,
            // since it may hold markup characters.
            throwable.printStackTrace(printWriter);

            sb.append("<p><b>").append( pageText.getString( "errorReportValve.exception" )).append("</b> <pre>");
            sb.append( RequestUtil.filter(stringWriter.toString()));
            sb.append("</pre></p>");

            if (realError != null)
            {

                StringWriter stringWriter2 = new StringWriter();
                PrintWriter printWriter2 = new PrintWriter(stringWriter2);
                realError.printStackTrace(printWriter2);

                sb.append("<p><b>").append( pageText.getString( "errorReportValve.rootCause" )).append("</b> <pre>");
                sb.append( RequestUtil.filter(stringWriter2.toString()));
                sb.append("</pre></p>");
            }

        }

        sb.append("<HR size=\"1\" noshade>");

        sb.append("</body>");

        sb.append("</html>");

          /* Write the error report to the reporter, if one is available */
        try {
                Writer writer = response.getReporter();
                if (writer != null) {
                        // If writer is null, it's an indication that the response has
                        // been hard committed already, which should never happen

                        Locale locale = Locale.getDefault();
                      try
                      {
                          // Setting the headers can fail, for example once the response is
                          // committed; that failure is ignored so the page is still written. The
                          // locale is the JVM default, not the request's.
                          hresponse.setContentType ("text/html");
                          hresponse.setLocale(locale);
                      }
                      catch (Throwable  t)
                      {
                      }

                        // IOException and IllegalStateException from writing are swallowed below,
                        // so a failed report never reaches the caller.
                        writer.write(sb.toString());
                        writer.flush();
                }
          } catch (IOException ex) {
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * The expires value 0 asks browsers not to cache the error page, and the charset declares
     * UTF-8.
     */
    private static final String metaTags()
        {
            StringBuffer sb = new StringBuffer();
            sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" );
            sb.append( "<meta http-equiv=\"expires\" content=\"0\">\n" );
            return sb.toString();
        }

      /**
       * The URL is inserted without escaping, and the tag ends with a newline so it fits into the
       * head section.
       */
      public String getHeadsCss(String htmlLinkCss)
      {
      	StringBuffer buff = new StringBuffer();
      	buff.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      	buff.append(htmlLinkCss);
      	buff.append("\">\n");
      	return buff.toString();
      }

      public String getImageBase() {
        return imageBase;
      }

      /**
       * report reads the property on each call, so a change applies to every later report.
       */
      public void setImageBase(String base) {
        this.imageBase = base;
      }

      public String getHtmlLinkCSS(){
        return this.htmlLinkCss;
      }

      public void setHtmlLinkCSS(String htmlLinkCss) {
        this.htmlLinkCss = htmlLinkCss;
      }


}

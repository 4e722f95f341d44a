package com.siemens.icn.hipath.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Launcher: loads the class named in argv[0] through this loader and calls its static main with
 * the remaining arguments.
 */
public class HiPathVMLoader extends URLClassLoader {

        public static boolean TRACE = false ;

        public static final String USAGE = "usage: HiPathVMLoader " +
                                           "<app_main_class> <app_main_args...>" ;

/*****************************************************************************/
/*********************** main method *****************************************/
/*****************************************************************************/

        public static void main ( String argv [] ) {

                // ------------ get args to load ------------------------------

                if ( argv.length == 0 )
                        throw new IllegalArgumentException(USAGE);

                System.out.println("HiPathVMLoader: started for main class (" + argv [0] + " )");

                String app = argv [0] ;

                try {

                        // ------------ set context classloader -------------------

                        // No URLs of its own: class files are found through the parent.
                        URL [] urls = new URL [0] ;

                        // The parent is the loader that defined this class itself.
                        HiPathVMLoader cl = new HiPathVMLoader
                                            (HiPathVMLoader.class.getClassLoader(), urls);

                        // Set as context loader so code that loads through the thread's context
                        // loader also goes through this loader.
                        Thread.currentThread().setContextClassLoader(cl);

                        // ------------ instantiate and invoke app ----------------
                        // ------------ use context classloader to load app class -

                        Class      appClass    = cl.loadClass(app);

                        Method     main        = appClass.
                                                 getMethod("main", String[].class);
                         // argv[1..] are passed on. With only the class name given, the
                         // application receives an empty array.
                         String []  appArgv  = new String [argv.length - 1] ;

                        System.arraycopy(argv, 1, appArgv, 0, appArgv.length) ;

                        // Static main is invoked with a null target. Any exception, including one
                        // thrown by the application, is passed on, so the launcher ends as failed.
                        main.invoke(null, new Object [] {appArgv} ) ;
                }
                catch (Exception e) {
                        throw new RuntimeException(e) ;
                }
        }

        public HiPathVMLoader ( ClassLoader parentClassLoader,
                                URL         []      urls

                              ) {

                super(urls, parentClassLoader) ;
                // A null parent is rejected because loadClass always calls getParent().loadClass.
                if ( parentClassLoader == null )
                        throw new IllegalArgumentException
                                  ("HiPathVMLoader requires " +
                                   "a non-null delegation parent") ;

                if ( TRACE )
                        System.out.println("HiPathVmLoader: " +
                                           "constructor with parent class loader [" +
                                           parentClassLoader + "] " +
                                           "and URLs " + java.util.Arrays.asList(urls));
        }

        // Synchronized, so two threads never both define the same class.
        public synchronized Class loadClass (String name, boolean resolve)
        throws ClassNotFoundException
        {
                if ( TRACE )
                        System.out.println("HiPathVMLoader: loadClass (" + name + ", " + resolve + ")") ;

                // Check if the class has already been loaded
                Class clazz = findLoadedClass(name) ;

        Class parentClass = null ;

        if ( clazz == null )
        {
        // do parent delegation first; the parent's result is used directly only
        // if the class was defined by another loader than the parent itself
            try
            {
                // The parent's result is used directly only if some other loader defined it.
                // Classes the parent defined itself are defined again here through findClass, with
                // the parent's class kept as the fallback.
                parentClass = getParent().loadClass(name) ;
                if ( parentClass.getClassLoader() != getParent() )
                {
                          clazz = parentClass ;

                          if ( TRACE )
                                System.out.println("HiPathVMLoader: " +
                                           "parent class loader returns " +
                                           clazz.toString());
                }
            }
            catch (ClassNotFoundException e)
            {
            	clazz = null ;
      			if ( TRACE )
               		System.out.println(e.getMessage());
            }
            catch ( ClassFormatError cfe ) 
            {
            	clazz = null ;
      			if ( TRACE )
               		System.out.println(cfe.getMessage());
            }
        }

        if ( clazz == null) 
        {
            try
            {
                clazz = findClass(name) ;
            }
            catch (ClassNotFoundException e)
            {
                clazz = parentClass ;
            }
        }

        if ( clazz == null) 
        {
            throw new ClassNotFoundException (name) ;
        }
        
        if ( resolve )
        {
            resolveClass(clazz) ;
        }

        return(clazz) ;

    }

/**
 * Finds the class file as a resource and defines it; after a format error
 * the content is decrypted and defined again.
 *
 * {@inheritDoc}
 */
protected Class findClass (String name) throws ClassNotFoundException
{
        if ( TRACE )
                System.out.println("HiPathVMLoader: findClass (" + name + ")");

        // Encode the name to find
        byte [] binaryContent = null ;

        // getResource searches the parent too, so class files on the parent's path are read and
        // defined by this loader.
        URL    url  = getResource(name.replace('.', '/') + ".class") ;

        if (url == null) 
        {
            throw new ClassNotFoundException(name) ;
        }

        InputStream is = null ;

		try 
		{
            binaryContent = readStream(is = url.openStream()) ;
                    					    			
            Class clazz;

			try {                   
				// The first attempt uses the bytes as read. After a format error they are decrypted
				// and defined again, and a failure of that retry propagates to the caller.
				clazz = defineClass(name, binaryContent, 0, binaryContent.length) ;
			} catch (ClassFormatError t) {
				decrypt ( binaryContent ) ;
                 if ( TRACE )
                    System.out.println("HiPathVMLoader: decrypted [" + name + "]");
				clazz = defineClass(name, binaryContent, 0, binaryContent.length) ;
			}
                        
            return(clazz) ;
		} catch (java.io.IOException e) {
			throw new ClassNotFoundException(name) ;
        } finally {
        	if ( is != null ) {
        		try {
					is.close () ;
				} catch (Exception ex) {
					// Ignore, we are at the end in the finally anyhow
				}
        	}
     	}

}


/**
 * Uses the same key sequence as the other loader's decrypt: bytes 0-3 are left alone, and applying
 * it twice restores the input.
 */
private static void decrypt(byte[] bytes)
    {
        int i = 4;
        int                 len = bytes.length;
        byte                key = (byte)0x5A;
        while ( i < len )
        {
            key = (byte)((i+4+key) % 0xFF);
            bytes[i] ^= key;
            i++;
        }
    }


        /**
         * Reads until read returns 0 or -1, holding the whole class file in memory.
         */
        private static byte [] readStream (InputStream  is) 
        throws IOException {
                ByteArrayOutputStream   baos   = new ByteArrayOutputStream();
                byte [] buf = new byte [8192] ;
                int rd ;
                while ( (rd = is.read(buf)) > 0 ) {
                        baos.write(buf, 0, rd);
                }
                return baos.toByteArray() ; 
        }

}

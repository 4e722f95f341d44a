package com.siemens.icn.hipath.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.jar.JarEntry;

import javax.naming.NamingException;

import org.apache.catalina.loader.ResourceEntry;
import org.apache.catalina.loader.WebappClassLoader;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * 
 * This class loader extends the WebappClassLoader. Its only addition is that it is able to
 * decrypt encrypted class-files of the com.siemens.icn.hipath.* packages. Classes of other
 * packages are delegated to the super class first, so existing 3rd party products are not
 * affected. An encrypted class-file is decrypted by the method 'decrypt' of this class.
 *
 */
public final class HiPathLoader extends WebappClassLoader 
{		

	/**
	 * Set only by the constructor that takes a parent; while it is null, resource lookups run
	 * without doPrivileged.
	 */
	private SecurityManager securityManager = null;

	/**
	 * Not used for permission checks here; its only role is as the lock guarding the growth of
	 * lastModifiedDates and paths.
	 */
	private Permission allPermission = new AllPermission();

 	/**
 	 * Constructs a HiPathLoader using the super constructor of WebAppClassLoader.
 	 */
 	public HiPathLoader()
 	{		 		
		super();
 	}


 	/**
	 * Constructs a HiPathLoader using the super constructor of WebAppClassLoader.
	 * Set the security manager field and in case of a security manager available 
 	 * let it refresh its policy.
 	 *
 	 * @param parent
 	 */
 	public HiPathLoader(ClassLoader parent)
 	{
 		super(parent);
		securityManager = System.getSecurityManager();
		if (securityManager != null) {
			refreshPolicy();
		}

	}

	/**
	 * Finds the given class. Classes whose name does not contain "com.siemens.icn.hipath"
	 * are first delegated to the super class. Otherwise, or if the delegation fails, the
	 * class file is looked up via 'findResourceInternal' and defined; after a format error
	 * the content is decrypted and defined again.
	 *
	 * @param name the name of the class to find
	 * @return the corresponding class
	 * @throws java.lang.ClassNotFoundException
	 */
	protected final Class findClassInternal(String name) throws ClassNotFoundException
	{								
		// Classes outside the HiPath packages are delegated to the super class first.
		if( name.toLowerCase().indexOf("com.siemens.icn.hipath") < 0 ) {
			// Names without the checked package prefix (compared in lower case) go to the
			// superclass first. Any failure there, errors included, falls through to this loader's
			// own lookup.
			try {
				return super.findClassInternal(name);
			} catch (Throwable t) {
			}
		}
		
		if (!validate(name)) {
			throw new ClassNotFoundException(name);
		}
		
		// Encode the name to find 
		String encName = name.replace('.','/') + ".class";
						
		ResourceEntry entry = null;
	
		// Acting with the security manager
		if (securityManager != null) {
					
			// Name and path are handed over through init because the enclosing method's parameters
			// are not final and so cannot be captured.
			PrivilegedAction dp = new PrivilegedAction() {
				private String name;
				private String encName;
				private final HiPathLoader loader = HiPathLoader.this;
								
				PrivilegedAction init(String name,String encName) {
					this.name = name;
					this.encName = encName;
					return this;
				}
								
				public Object run()
				{
					return loader.findResourceInternal(name, encName);
				}			
			}.init(name,encName);
					
			// The lookup runs with this loader's own protection domain, so file and JAR reads do
			// not depend on the caller's permissions.
			entry = (ResourceEntry)AccessController.doPrivileged(dp);
		} else {
			entry = findResourceInternal(name, encName);
		}	

		// Build the 'ResourceEntry' corresponding to the class to decrypt. 
		// Analog searches and error handling like the super class.

		if (entry == null || entry.binaryContent == null) {
			throw new ClassNotFoundException(name);
		}
					
		// A class already defined for this entry is returned without defining it again.
		Class clazz = entry.loadedClass;
		if (clazz != null)
		return clazz;
		
		// Derive the package name (java.lang.Math -> java.lang)
		Package pkg = null;
		String pkgName = null;
		// A class in the default package gets no package definition and no sealing check.
		int i = name.lastIndexOf('.');
		if (i != -1) {
			pkgName = name.substring(0, i);
			// Check if package already loaded
			pkg = getPackage(pkgName);
			// Define the package
			if (pkg == null) {
				if (entry.manifest == null) {
					definePackage(pkgName, null, null, null, null, null, null, null);
				} else {
					definePackage(pkgName, entry.manifest, entry.codeBase);
				}
			}
		}	
			
		java.security.cert.Certificate certs[] = entry.certificates;			
		CodeSource codeSource = new CodeSource(entry.codeBase, certs);							
			
		// Check for a sealing violation, if yes throw a security exception
		if ((securityManager != null) && (pkg != null)) { 
			boolean sealCheck = true;
		
			if (pkg.isSealed()) {
				sealCheck = pkg.isSealed(entry.codeBase);
			} else {
				sealCheck = ((entry.manifest == null) || !isPackageSealed(pkgName, entry.manifest));
			}
		 	if (!sealCheck) {				
				throw new SecurityException("Sealing violation loading "+name+" : Package "+pkgName+" is sealed.");
			}
		}
	
		// Create the class from the original binary content
		if (entry.loadedClass == null) {
			// Checked again under the loader lock so that concurrent callers define the class only
			// once; a second defineClass for the same name would fail.
			synchronized (this) {
				if (entry.loadedClass == null) {					
					try {						
						// The bytes are first defined as stored. After a format error they are run
						// through decrypt in place, which also changes entry.binaryContent, and
						// defined again. If the retry also fails, the superclass takes over.
						clazz = defineClass(name, entry.binaryContent, 0, entry.binaryContent.length,codeSource);
					} catch (ClassFormatError t) {
						try {
							// As a 'naive approach' we try to decrypt the encrypted class file here, 
							// assuming it is corresponding to the 'internal' HiPath class.
							decrypt(entry.binaryContent);
							clazz = defineClass(name, entry.binaryContent, 0, entry.binaryContent.length,codeSource);
						} catch (Throwable e) {
							// Even the decryption fails - let the super class try to find the class.
							return super.findClassInternal(name);
						}						
					}
					entry.loadedClass = clazz; 
				} else { // There is some concurrency between the first check for null and getting the Monitor
					clazz = entry.loadedClass;			// Someone else has defined the class, return it
				}
			} 
		} else { // This is here for robustness if someone else has defined the class before finally returning it!
			clazz = entry.loadedClass;		
		}
		return clazz;
	}


	/**
	 * Resource lookup adapted from the super implementation. Resources outside the HiPath
	 * packages are delegated to the super class first; a failing delegation is logged and
	 * the lookup continues here. Class files found in JAR files are decrypted.
	 * See the instruction in 'findClassInternal'.
	 */
	protected final ResourceEntry findResourceInternal(String name, String path) {

		// Returns null before the loader is started or when name or path is null.
		if (!started) {
			return (null);
		}
		
		if ((name == null) || (path == null)) {
			return (null);
		}

		// A failed delegation is only logged, and the lookup continues in this loader's own
		// repositories and JARs.
		if( name.toLowerCase().indexOf("com.siemens.icn.hipath") < 0 ) {
			try {
				return super.findResourceInternal(name, path);
			} catch( Exception e ) {
				System.err.println("findResourceInternal Delegating FAILED for "+name+".");
			} catch( Throwable t ) {
				System.err.println("findResourceInternal Nullpointer while Delegating "+name+".");
			}
		}

		// A cached entry is returned as is, whichever source it first came from.
		ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
		if (entry != null) {
			return (entry);
		}

		int contentLength = -1;
		InputStream binaryStream = null;

		int jarFilesLength = jarFiles.length;
		int repositoriesLength =
			repositories.length;

		Resource resource = null;

		int i;

		// (1) Looking for binary content

		// Looking for the resource in the repository
		for (i = 0; (entry == null) && (i < repositoriesLength); i++) {

			try {

				String fullPath = repositories[i] + path;
                                
				// A NamingException means the resource is absent from this repository, and the
				// loop moves on to the next one.
				Object lookupResult = resources.lookup(fullPath);
				if (lookupResult instanceof Resource)
				    resource = (Resource) lookupResult;

				// Note : Not getting an exception here means the resource was
				// found

				entry = new ResourceEntry();

				try {
					entry.source = getURL(new File(files[i], path));
					entry.codeBase = entry.source;
				} catch (MalformedURLException e) {
					// A malformed URL ends the whole lookup with null instead of trying the
					// remaining repositories.
					return null;
				}

				ResourceAttributes attributes = (ResourceAttributes) resources.getAttributes(fullPath);
				contentLength = (int)attributes.getContentLength();
				entry.lastModified = attributes.getLastModified();

				if (resource != null) {
					try {
						binaryStream = resource.streamContent();
					} catch (IOException e) {
						return null;
					}

					// Register the full path for modification checking
					// Note: Only syncing on a 'constant' object is needed
					synchronized (allPermission) {

						int j;

						// Each found resource grows both arrays by one copy, so
						// lastModifiedDates[k] always belongs to paths[k].
						long[] result2 =
							new long[lastModifiedDates.length + 1];
						for (j = 0; j < lastModifiedDates.length; j++) {
							result2[j] = lastModifiedDates[j];
						}
						result2[lastModifiedDates.length] = entry.lastModified;
						lastModifiedDates = result2;

						String[] result = new String[paths.length + 1];
						for (j = 0; j < paths.length; j++) {
							result[j] = paths[j];
						}
						result[paths.length] = fullPath;
						paths = result;

					}
				}

			} catch (NamingException e) {
			}

		}

		// The negative cache is checked only after the repositories. A name is added to it only
		// when neither repositories nor JARs hold it.
		if ((entry == null) && (notFoundResources.containsKey(name))) {
			return null;
		}

		JarEntry jarEntry = null;
                boolean hasToDecrypt = false;

		// The context closes the JARs after its start and when idle; reopen them before reading.
		openJARs();

		for (i = 0; (entry == null) && (i < jarFilesLength); i++) {

			jarEntry = jarFiles[i].getJarEntry(path);

			if (jarEntry != null) {

				entry = new ResourceEntry();
				try {
					entry.codeBase = getURL(jarRealFiles[i]);
					String jarFakeUrl = entry.codeBase.toString();
					// E.g. codeBase "file:/a/lib/x.jar" and path "p/C.class" give
					// "jar:file:/a/lib/x.jar!/p/C.class".
					jarFakeUrl = "jar:" + jarFakeUrl + "!/" + path;
					entry.source = new URL(jarFakeUrl);
				} catch (MalformedURLException e) {
					return null;
				}
				contentLength = (int) jarEntry.getSize();
				// Only .class entries read from JARs are decrypted here. Class files from
				// repository directories stay as read and rely on the retry in findClassInternal.
				if (jarEntry.getName().toLowerCase().endsWith(".class"))
                                  hasToDecrypt = true;
				try {
					entry.manifest = jarFiles[i].getManifest();
					binaryStream = jarFiles[i].getInputStream(jarEntry);
				} catch (IOException e) {
					return null;
				}

			}

		}

		if (entry == null) {
			synchronized (notFoundResources) {
				notFoundResources.put(name, name);
			}
			return null;
		}

		if (binaryStream != null) {

			// The buffer is sized from the declared length. Reading stops when the stream ends or
			// the buffer is full.
			byte[] binaryContent = new byte[contentLength];

  		    try {
				int bytesRead = 0;
  		    	int pos = 0;
    			while ( (bytesRead = binaryStream.read(binaryContent, pos, binaryContent.length - pos)) > 0 ) {
      				pos += bytesRead;
    			}
    			binaryStream.close();  			
  		    } catch (IOException e) {
			   e.printStackTrace();
			   return null;
  		    } catch (Exception e) {
			   e.printStackTrace();
			   return null;
  		    }

  		    // Decryption happens before caching, so the cached entry holds the decrypted bytes.
  		    if ( hasToDecrypt ) {
  		    	decrypt(binaryContent);
  		    }
			
			entry.binaryContent = binaryContent;

			// The certificates are only available with the JarEntry
			if (jarEntry != null) {
				entry.certificates = jarEntry.getCertificates();
			}
		}

		// Add the entry in the local resource repository
		synchronized (resourceEntries) {
			// Ensures that all the threads which may be in a race to load 
			// a particular class all end up with the same ResourceEntry 
			// instance
			ResourceEntry entry2 = (ResourceEntry) resourceEntries.get(name);
			if (entry2 == null) {
				resourceEntries.put(name, entry);
			} else {
				entry = entry2;
			}
		}
		return (entry);
	}

	/**
	 * Decrypts an encrypted class-file in place. Every byte from index 4 on is XOR'd with a
	 * rolling key that starts at 0x5A and is updated from the byte position.
	 *
	 * @param bytes the encoded bytes
	 */
	private static void decrypt(byte[] bytes)
    {
        int i = 4;
        int              len = bytes.length;
        byte                key = (byte)0x5A;
        while ( i < len )
        {
            // Worked example: at i = 4 the key becomes (4 + 4 + 0x5A) % 0xFF = 0x62. The keys
            // depend only on positions, never on the data, so applying decrypt twice restores the
            // input.
            key = (byte)((i+4+key) % 0xFF);
            bytes[i] ^= key;
            i++;
        }
    }

}

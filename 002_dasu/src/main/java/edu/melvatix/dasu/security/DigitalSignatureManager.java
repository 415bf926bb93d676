package edu.melvatix.dasu.security;

import edu.melvatix.dasu.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * DigitalSignatureManager is used to manage all operations related to digital signatures
 * 
 * It leverages a keystore that contains the trusted certificates
 * 
 * A file is verified against its signature file using the trusted certificates in the keystore
 * A single successful verification will result in the whole verification being successful
 */
public class DigitalSignatureManager {
	 static String sigAlg = "SHA1withDSA";
	 private static final Logger LOGGER =
				Logger.getLogger("edu.melvatix.dasu");
	 private static ArrayList<X509Certificate> certs= loadCertificates();
	

	 private static boolean verify(String datafile, byte[] sigbytes, PublicKey pk) {
		 FileInputStream fis=null;
	     try{
	            Signature sig = Signature.getInstance(sigAlg);
	            sig.initVerify(pk);
	           
	            fis = new FileInputStream(datafile);
	            byte[] dataBytes = new byte[1024];
	            int nread = fis.read(dataBytes);
	            while (nread > 0) {
	                sig.update(dataBytes, 0, nread);
	                nread = fis.read(dataBytes);
	            };
	
	            if (sig.verify(sigbytes)) {
	            	return true;
	            }
	        }catch (Exception e) {
	            return false;
	        } finally{
	            if (fis!=null){
	                try {
	                    fis.close();
	                } catch (IOException ex) {

	                }
	            }
	        }
	       return false;
	}
	 
	 private static char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	 
	 /**
	  * obtains a Hex representation of the byte array passed
	  * @param ba
	  * @return
	  */
		public static String byteArray2Hex(byte[] ba){
			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < ba.length ; i ++){
				int hbits = (ba[i] & 0xf0) >> 4;
				int lbits = ba[i] & 0x0f;
				sb.append(hexChars[hbits] + "" + hexChars[lbits]); 
			}
			return sb.toString();
		}
	 
	 /**
	  * reads a signature file that is used to check code files integrity	 
	  * @param filename
	  * @return
	  * @throws IOException
	  */
	 public static byte[] readSignatureFile(String filename) throws IOException{
		FileInputStream sigfis = new FileInputStream(filename);
		byte[] sigToVerify = new byte[sigfis.available()];
		sigfis.read(sigToVerify);
		sigfis.close();
		return sigToVerify;
	 }
	 /**
	  * obtains a raw byte array from a filename
	  * @param filename
	  * @return
	  * @throws IOException
	  */
		public static byte[] getBytesFromFile(String filename) throws IOException{
			File file = new File(filename);

		    if (!file.isFile()){
		    	throw new IOException("Not a valid file to read " + file.getName() );
		    }
		    InputStream is = new FileInputStream(file);
		    
		    long length = file.length();

		    byte[] bytes = new byte[(int)length];

		    int offset = 0;
		    int numRead = 0;
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		        offset += numRead;
		    }

		    // Close the input stream and return bytes
		    is.close();
		    if(offset < bytes.length)
		    	throw new IOException("Could not completely read file "+file.getName());
		    
		    return bytes;  
		}
		
		/**
		 * reads a public key from a filename
		 * @param pubKeyFilename
		 * @return
		 * @throws Exception
		 */
	 public static PublicKey getPublicKeyFromFile(String pubKeyFilename)throws Exception{
		    
		    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(getBytesFromFile(pubKeyFilename));

		    KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		    PublicKey pubk = keyFactory.generatePublic(pubKeySpec);
			
			return pubk; 
		}
	 
	 /**
	  * obtains a public key from a byte array
	  * @param keyBytes
	  * @return
	  * @throws Exception
	  */
	 public static PublicKey getPublicKeyFromBytes(byte[] keyBytes) throws Exception{
		    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);

		    KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		    PublicKey pubk = keyFactory.generatePublic(pubKeySpec);
			   
			return pubk; 
	   }
	 
	 /**
	  * is used to verify a file. It passes the contents of the file to be verified
	  * and the filename that has the digital signature attached
	  * @param dataFile
	  * @param signatureFile
	  * @return
	  */
	 public static boolean verify(String dataFile, String signatureFile){
		boolean result = false;
		try {
			byte[] sigbytes = DigitalSignatureManager.readSignatureFile(signatureFile);	
			result = DigitalSignatureManager.verify(dataFile, sigbytes);
			
			if(Debug.AME_DEBUG_SKIP_DOWNLOAD){
				StringBuilder sb = new StringBuilder();
				sb.append("AME: verify: "+dataFile+"\n"+signatureFile+"\n");
				sb.append("AME: Signature(in hex):: "+byteArray2Hex(sigbytes)+"\n");
				sb.append("Signature Verification Result = "+result+"\n");
				LOGGER.info(sb.toString());
				
				LOGGER.info("AME: certs: "+certs.size());
			}
		}
		
		catch(IOException e){
 		   LOGGER.warning("AME: No digital signature was provided for experiment...");
 	   }
		return result;
	}

	/**
	 * loads the public key certificates from the keystore. The keystore's password is needed for that.
	 * @return
	 */
	private static ArrayList<X509Certificate> loadCertificates(){
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		try (InputStream is = ClassLoader.getSystemResourceAsStream("dasu_keyStore.jks")) {
			KeyStore ks = KeyStore.getInstance("JKS");
		        
			ks.load(is, "<keystore-password>".toCharArray());

			Enumeration<String> en = ks.aliases();
			while(en.hasMoreElements()){
				String alias=en.nextElement();
				if(ks.isCertificateEntry(alias)){
					// Add the verification only if it is a certificate entry
					certs.add((X509Certificate)ks.getCertificate(alias));
				}				
			}
			return certs;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid keystore");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid algorithm");

		} catch (CertificateException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid certificate");
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: IO problem with keystore");
		}
		return certs;
		
	}
	/**
	 * verifies a signature (loaded from a file) against the public keys of the keystore certificates
	 * @param datafile
	 * @param sigbytes
	 * @return
	 */
	private static boolean verify(String datafile,byte[] sigbytes){
		boolean verified=false;
		for(X509Certificate certificate: certs){
			verified=verify(datafile,sigbytes,certificate.getPublicKey());
			if (verified){
				break;
			}
		}
		
		return verified;
	}
	
}

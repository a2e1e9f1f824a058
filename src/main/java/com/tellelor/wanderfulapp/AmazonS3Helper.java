/*
 * Lazily builds one shared S3 client with anonymous credentials behind a singleton; getInstance
 * must run before getS3Client, which otherwise returns null.
 */
package com.tellelor.wanderfulapp;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonS3Helper {
	
	private static AmazonS3Client s3Client = null;
	private static AmazonS3Helper instance=null;
	
	protected AmazonS3Helper() {
		
  }
	
  public static AmazonS3Helper getInstance() {
     if (instance == null) {
        instance = new AmazonS3Helper();
        // The client is a static field, created only here together with the first instance.
        s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
        // the system property s3.endpoint, when set, points the client at another S3 server
        String endpoint = System.getProperty("s3.endpoint");
        if (endpoint != null) {
           s3Client.setEndpoint(endpoint);
        }
     }
      
     return instance;
  }
  
  public AmazonS3Client getS3Client() {
	    return s3Client;
	   
	}

}

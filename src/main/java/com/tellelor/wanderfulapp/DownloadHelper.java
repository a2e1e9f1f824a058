/*
 * Downloads one file from S3 on its own thread and writes it under the activity's cachePath,
 * reporting back through the activity's downloadHandler, which must be set before start() is
 * called. The object key is the app name joined to the file's relative path, and the same relative
 * path is appended to cachePath for the local copy. During the copy the thread posts 'progress'
 * messages carrying byte deltas, then either 'downloaded' with the file name and total size or
 * 'download_error'. An interrupted copy deletes its file and sends no final message.
 */
package com.tellelor.wanderfulapp;

import android.os.Bundle;
import android.os.Message;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadHelper extends Thread {
		
	private DownloaderActivity parentActivity = null;
  private String fileUrl = null;
 	private String deviceFile = null;
 	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private String fileName = null;
 	
	/**
	 * For file 'DATA/a.png' and app name 'Sampler' the key is 'Sampler/DATA/a.png' and the local
	 * path is cachePath + 'DATA/a.png'; cachePath already ends in a separator, so no extra slash
	 * is added.
	 */
	public DownloadHelper(DownloaderActivity activity, String file, String appName) {
		parentActivity = activity;
		fileUrl = appName+"/"+file;
		deviceFile = parentActivity.cachePath+file;
		fileName = file;
	}
	
	@Override
	public void run() {
		
  	InputStream responseStream = null;
  	BufferedOutputStream bufferedOutStream = null;
  	File outputFile = null;
  	try {
  		  // The bucket name is fixed; only the key changes from file to file.
  		  GetObjectRequest request = new GetObjectRequest("Wanderful_DATA", fileUrl);
  		  S3Object resultObject = AmazonS3Helper.getInstance().getS3Client().getObject(request);
  		  responseStream = new BufferedInputStream(resultObject.getObjectContent());
  		  outputFile = new File(deviceFile);
  		  // The relative path may hold subfolders such as DATA/sub/, so the parent folders are
  		  // created before the file is opened.
  		  File parentFile = new File(outputFile.getParent());
  		  parentFile.mkdirs();
          FileOutputStream outputStream = new FileOutputStream(outputFile);
          bufferedOutStream = new BufferedOutputStream(outputStream, DOWNLOAD_BUFFER_SIZE);
          byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
          
          int numOfBytes = 0;
          int totalBytesRead = 0;
          int reportCounter = 0;
          int bytesSinceLastReport = 0;
          // The loop ends at end of stream (read returns -1) or when the thread is interrupted;
          // each pass writes exactly the bytes just read.
          while(!isInterrupted() && (numOfBytes = responseStream.read(buffer, 0, buffer.length)) >= 0) {
          	bufferedOutStream.write(buffer, 0, numOfBytes);
              totalBytesRead += numOfBytes;
              reportCounter++;
              bytesSinceLastReport += numOfBytes;
                         
              // throttle handler calls to every 20 reads
           if(reportCounter > 19) {
              // A new Message is built for each report because a Message that has been sent
              // belongs to the handler's queue.
              Message msg = new Message();
              Bundle data = new Bundle();
              data.putString("action", "progress");
              // The size is the bytes since the last report, so the handler sums these deltas;
              // bytes from a final batch of fewer than 20 reads are not reported as progress.
              data.putInt("size", bytesSinceLastReport);
              msg.setData(data);
              
              if(parentActivity != null) {
             parentActivity.downloadHandler.sendMessage(msg);
              }
            reportCounter = 0;
            bytesSinceLastReport = 0;
           
           }
        }

        // Closing the buffered stream flushes its remaining bytes into the file before success is
        // reported.
        bufferedOutStream.close();
        outputStream.close();
        responseStream.close();
        // The flag is checked again because the loop may have ended through interruption rather
        // than end of stream.
        if(isInterrupted()) {
       	 outputFile.delete();
        } else {
       			Message msg = new Message();
       			Bundle data = new Bundle();
       			data.putString("action", "downloaded");
       			data.putString("filename", fileName);
       			// totalBytesRead is the whole file's size, which the handler adds to
       			// downloadedBytes.
       			data.putInt("size", totalBytesRead);
       			msg.setData(data);
       		
       			if(parentActivity != null) {
       				parentActivity.downloadHandler.sendMessage(msg);
       			}
                 	 			
        }
        
     } catch (Exception e) {
    	 // Each close has its own try, so one failing close does not skip the other close, the
    	 // delete or the error message.
    	 try {
    		 if(bufferedOutStream != null) bufferedOutStream.close();
    	 } catch (Exception closeError) {}
    	 try {
    		 if(responseStream != null) responseStream.close();
    	 } catch (Exception closeError) {}
    	 // a partly written file would pass the next start's data check
    	 if(bufferedOutStream != null) outputFile.delete();
    	 Message msg = new Message();
    	 Bundle data = new Bundle();
    	 data.putString("action", "download_error");
    	 msg.setData(data);
    	  if(parentActivity != null) {
					parentActivity.downloadHandler.sendMessage(msg);
    	  }
    	  return;
     }
	
   }

}

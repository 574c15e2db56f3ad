/*
 * Watches a fixed streams directory and sends one stream's HLS output to S3 through the shared
 * client in Util, and records segment metadata in MongoDB through the injected MorphiaDataStore.
 * uploadHlsFileIntoWasabi reacts to modify events on the stream's .ts files and uploads a segment
 * once a different segment starts changing. saveTsInfoIntoMongoDB reacts to creation of the
 * stream's .m3u8 playlist, uploads it and saves its newest segment. Both methods block in watch
 * loops until take() throws, so each needs its own thread.
 */
package io.meltedor.rest;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amnimo.ams.plugin.media.stream.model.TsSegment;
import com.amnimo.ams.plugin.media.stream.util.Util;

import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.model.MediaSegment;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value="uploadToWasabiService")
public class UploadToWasabiService {
	protected static Logger logger = LoggerFactory.getLogger(UploadToWasabiService.class);

	public final MorphiaDataStore morphiaDataStore;
	
	public UploadToWasabiService(MorphiaDataStore morphiaDataStore) {
		this.morphiaDataStore = morphiaDataStore;
	}
	
	
	/**
	 * Uses the file's bare name as the object key under the given bucket string. Only
	 * AmazonServiceException is turned into false; other runtime exceptions reach the caller.
	 */
	public static boolean uploadFileToS3Bucket(String bucketName, File file ) {
		
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, file.getName(), file);
		
		try {
			Util.AMAZON_S3_CLIENT.putObject(putObjectRequest);
			return true;
		} catch (AmazonServiceException ase) {
			return false;
		}
	}
	
	
	
	public void uploadHlsFileIntoWasabi(String streamId) throws IOException, InterruptedException {
		
		WatchService watchService = FileSystems.getDefault().newWatchService();


		// For streamId "abc" this gives "antmediaserver-sample-test/streams/abc/hls".
		String BUCKET_NAME = "antmediaserver-sample-test/streams/"+streamId+"/hls";
		logger.info("***********" + BUCKET_NAME);
		
		Path path = Paths.get("/usr/local/meltedor/webapps/WebRTCAppEE/streams");

		path.register(

		watchService,


		   StandardWatchEventKinds.ENTRY_MODIFY

		);
		WatchKey key;
		File written = null; // still written by the server
		

		while ((key = watchService.take()) != null) {

		for (WatchEvent<?> event : key.pollEvents()) {

		     Path filename = (Path) event.context();
		     File file = new File("/usr/local/meltedor/webapps/WebRTCAppEE/streams/" + event.context());
		     
		     // For streamId "abc" the glob matches names such as "abc12.ts" and ignores playlists
		     // and other extensions.
		     PathMatcher tsFileMatcher = FileSystems.getDefault()
		    		.getPathMatcher("glob:" + streamId +"*.ts");
		        
		     // Repeated events for the tracked file are skipped. For events abc0.ts, abc0.ts,
		     // abc1.ts: the first only starts tracking abc0.ts, the second is ignored, and the
		     // third uploads abc0.ts, deletes it if the upload succeeded, then tracks abc1.ts. A
		     // failed upload leaves the file on disk, and it is not retried.
		     if(tsFileMatcher.matches(filename) && !file.equals(written)) {
		    	 boolean isUploaded = written != null && uploadFileToS3Bucket(BUCKET_NAME, written);
			     if(isUploaded) {
			    	 try {
			    		written.delete();
			    	 }
			    	 catch (Exception e) {
			    		e.printStackTrace();
			    	 }
			     }	    	 
			     written = file;
		     }
		    }
			// Without reset the key stays signalled and no further events are delivered.
			key.reset();
		}
			
		watchService.close();	

	}
	
	public void saveTsInfoIntoMongoDB(String streamId) throws IOException, InterruptedException {
		
		WatchService watchService = FileSystems.getDefault().newWatchService();

		String BUCKET_NAME = "antmediaserver-sample-test/streams/"+streamId+"/hls";
		logger.info("***********" + BUCKET_NAME);
		Path path = Paths.get("/usr/local/meltedor/webapps/WebRTCAppEE/streams");

		// Only creation events trigger this loop, so a playlist is handled when a file with its
		// name is created.
		path.register(

		watchService,


		  StandardWatchEventKinds.ENTRY_CREATE

		);
		WatchKey key;
		

		while ((key = watchService.take()) != null) {

		for (WatchEvent<?> event : key.pollEvents()) {

		     Path filename = (Path) event.context();
		     File file = new File("/usr/local/meltedor/webapps/WebRTCAppEE/streams/" + event.context());
		     
		     PathMatcher playlistMatcher = FileSystems.getDefault()
		    		.getPathMatcher("glob:" + streamId +".m3u8");
		        
		     if(playlistMatcher.matches(filename)) {		    	 
		    	 uploadFileToS3Bucket(BUCKET_NAME, file);

		    	 
		    	 MediaPlaylistParser parser = new MediaPlaylistParser();
		    	 
		    	 
		    	 try {
		    		 
		    		 MediaPlaylist playlist = parser.readPlaylist(Paths.get("/usr/local/meltedor/webapps/WebRTCAppEE/streams/"+ 
		    				 streamId + ".m3u8"));
		    		 
		    		 
		    		 // record the newest segment of the playlist
		    		 int size = playlist.mediaSegments().size();
		    		 // The last entry is the newest segment. An empty playlist makes get(-1)
		    		 // throw, which the catch below absorbs.
		    		 MediaSegment mediaSegment = playlist.mediaSegments().get(size - 1);	    
		    		 
		    		 TsSegment tsSegment = new TsSegment();
		    		 
		    		 tsSegment.setStreamId(streamId);
		    		 tsSegment.setVodName(mediaSegment.uri());
		    		 tsSegment.setDuration(mediaSegment.duration());
		    		 

		    		 // The date-time is set only when the segment carries one, and it is parsed
		    		 // from its string form.
		    		 if (mediaSegment.programDateTime().isPresent()) {
		    			 tsSegment.setProgramDateTime(Util.ParseISO8601Datetime(mediaSegment.programDateTime().get().toString()));
		    		 }
		    		 
		    		 
		    		 morphiaDataStore.saveTsSegments(tsSegment);
		    		 
		    		 
				     playlist = null;
				     parser = null;
				    
		    	 }
		    	 catch(Exception e) {
		    		 // Any failure, including a missing or unparsable playlist, is logged by class
		    		 // name only, and the loop continues.
		    		 logger.error(e.getClass().getCanonicalName());
		    		 logger.info("+++++++ No such File Exception +++++++++++");
		    		 parser = null;
		    	 }
		    	 

			     uploadFileToS3Bucket(BUCKET_NAME, file);

		     }
		    }
			key.reset();
		}
			
		watchService.close();	

	}

}
